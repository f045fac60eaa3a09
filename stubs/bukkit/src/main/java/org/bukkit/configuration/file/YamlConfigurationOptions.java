// Stand-in for the Bukkit/Paper API (configuration), not the real server.
package org.bukkit.configuration.file;

import java.util.List;

/** YAML-specific options: indent and line width used on save. */
public class YamlConfigurationOptions extends FileConfigurationOptions {
    private int width = 80;

    protected YamlConfigurationOptions() {
    }

    @Override
    public YamlConfigurationOptions setHeader(List<String> value) {
        super.setHeader(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions setFooter(List<String> value) {
        super.setFooter(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions parseComments(boolean value) {
        super.parseComments(value);
        return this;
    }

    public int width() {
        return width;
    }

    public YamlConfigurationOptions width(int value) {
        this.width = value;
        return this;
    }
}
