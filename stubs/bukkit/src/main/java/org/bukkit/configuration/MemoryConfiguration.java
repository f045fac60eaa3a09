// Stand-in for the Bukkit/Paper API (configuration), not the real server.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;

    public MemoryConfiguration() {
        super();
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // A null argument is stored here as no defaults; Bukkit rejects it with an
        // IllegalArgumentException.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationSection getParent() {
        return null;
    }
}
