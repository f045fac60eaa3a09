// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit;

/** A registry of keyed game objects. */
public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Sound> SOUNDS = standin.bukkit.StandInRegistries.sounds();

    T get(NamespacedKey key);
}
