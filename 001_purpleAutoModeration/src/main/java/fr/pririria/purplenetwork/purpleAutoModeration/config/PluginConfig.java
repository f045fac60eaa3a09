/*
 * Assembles the whole plugin configuration from a loaded file by handing each top-level section to
 * its record's factory, producing one snapshot that callers read through accessors. Each section
 * factory accepts a missing section and returns defaults, so a file lacking a section still loads.
 * Problems found by the factories that take the logger are logged rather than thrown.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.config;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed view over the plugin configuration.
 */
public final class PluginConfig {

    /**
     * Fields are final and set once in the constructor, so changing any setting means building a
     * new instance through load.
     */
    private final boolean debug;
    private final String language;
    private final OpenAIConfig openai;
    private final WordFilterConfig wordFilter;
    private final ReviewConfig review;
    private final EscalationConfig escalation;
    private final ActionsConfig actions;
    private final StorageConfig storage;
    private final SpamConfig spam;

    private PluginConfig(boolean debug, String language, OpenAIConfig openai, WordFilterConfig wordFilter,
                         ReviewConfig review, EscalationConfig escalation, ActionsConfig actions,
                         StorageConfig storage, SpamConfig spam) {
        this.debug = debug;
        this.language = language;
        this.openai = openai;
        this.wordFilter = wordFilter;
        this.review = review;
        this.escalation = escalation;
        this.actions = actions;
        this.storage = storage;
        this.spam = spam;
    }

    /** Parses a freshly loaded configuration into a consistent snapshot. */
    public static PluginConfig load(FileConfiguration cfg, Logger log) {
        // The section names passed here are the config file's top-level keys, so renaming one
        // means editing both the file and this call; debug defaults to false and language to en
        // when absent.
        return new PluginConfig(
                cfg.getBoolean("debug", false),
                cfg.getString("language", "en"),
                OpenAIConfig.from(cfg.getConfigurationSection("openai"), log),
                WordFilterConfig.from(cfg.getConfigurationSection("word-filter"), log),
                ReviewConfig.from(cfg.getConfigurationSection("review-system")),
                EscalationConfig.from(cfg.getConfigurationSection("escalation"), log),
                ActionsConfig.from(cfg.getConfigurationSection("action-settings")),
                StorageConfig.from(cfg.getConfigurationSection("storage")),
                SpamConfig.from(cfg.getConfigurationSection("anti-spam"))
        );
    }

    public boolean debug() {
        return debug;
    }

    public String language() {
        return language;
    }

    public OpenAIConfig openai() {
        return openai;
    }

    public WordFilterConfig wordFilter() {
        return wordFilter;
    }

    public ReviewConfig review() {
        return review;
    }

    public EscalationConfig escalation() {
        return escalation;
    }

    public ActionsConfig actions() {
        return actions;
    }

    public StorageConfig storage() {
        return storage;
    }

    public SpamConfig spam() {
        return spam;
    }
}
