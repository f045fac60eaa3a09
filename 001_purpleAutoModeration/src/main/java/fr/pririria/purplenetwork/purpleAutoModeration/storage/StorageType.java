package fr.pririria.purplenetwork.purpleAutoModeration.storage;

/** The storage backends; {@code storage.type} in config.yml names one of them, in any case. */
public enum StorageType {
    YAML,
    SQLITE,
    MYSQL
}
