// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
