// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The base class of a plug-in's main class; the host initialises it before onLoad/onEnable. */
public abstract class JavaPlugin implements Plugin {
    private boolean enabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private File configFile;
    private Logger logger;
    private Function<String, URL> resources;
    private FileConfiguration newConfig;

    /**
     * Does nothing in this stub, unlike Bukkit, which throws IllegalStateException when the class
     * was not loaded by its plug-in class loader; every field stays null until init runs.
     */
    public JavaPlugin() {
    }

    /** Called reflectively by the stand-in host. */
    @SuppressWarnings("unused")
    private void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
                      ClassLoader classLoader, Logger logger, Function<String, URL> resources) {
        // The class loader argument is not stored in this stub, whereas Bukkit keeps it for
        // getClassLoader.
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = logger;
        this.resources = resources;
        this.configFile = new File(dataFolder, "config.yml");
    }

    @Override public File getDataFolder() { return dataFolder; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public PluginMeta getPluginMeta() { return description; }
    @Override public final String getName() { return description.getName(); }
    @Override public Logger getLogger() { return logger; }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = resources.apply(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** Enables or disables the plug-in, calling onEnable or onDisable on a change. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(java.util.Locale.ROOT);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(description.getName().toLowerCase(java.util.Locale.ROOT) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override public void onLoad() { }
    @Override public void onDisable() { }
    @Override public void onEnable() { }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
