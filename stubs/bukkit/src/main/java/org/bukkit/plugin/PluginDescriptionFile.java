// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.plugin;

import java.util.List;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** The name, version, main class and authors read from plugin.yml. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;

    public PluginDescriptionFile(String name, String version, String main, List<String> authors) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.authors = List.copyOf(authors);
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    @Override public List<String> getAuthors() { return authors; }
    public String getFullName() { return name + " v" + version; }
}
