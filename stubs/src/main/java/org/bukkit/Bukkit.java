// Stand-in for the Bukkit API, which no registry serves: only what the plugin calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static BukkitScheduler scheduler;
    private static PluginManager pluginManager;

    /** Called by the server that runs the plugins. */
    public static void setServer(BukkitScheduler scheduler, PluginManager pluginManager) {
        Bukkit.scheduler = scheduler;
        Bukkit.pluginManager = pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }
}
