// Stand-in for the Bukkit API, which no registry serves: only what the plugin calls.
package org.bukkit.plugin.java;

import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    @Override
    public void onEnable() {
    }
}
