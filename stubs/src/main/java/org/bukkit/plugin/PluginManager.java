// Stand-in for the Bukkit API, which no registry serves: only what the plugin calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;

public interface PluginManager {

    void callEvent(Event event);
}
