// Stand-in for the Bukkit API, which no registry serves: only what the plugin calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** Hands the event to each registered listener method that carries @EventHandler and takes its type. */
    void callEvent(Event event);

    void registerEvents(Listener listener, Plugin plugin);
}
