// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
