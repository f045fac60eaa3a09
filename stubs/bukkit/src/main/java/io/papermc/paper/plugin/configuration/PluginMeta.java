// Stand-in for the Bukkit/Paper API, not the real server.
package io.papermc.paper.plugin.configuration;

/** Paper's view of a plug-in's descriptor. */
import java.util.List;

public interface PluginMeta {
    String getName();
    String getVersion();
    List<String> getAuthors();

}
