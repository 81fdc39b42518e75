// Stand-in for the Bukkit API, which no registry serves: only what the plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs task off the main thread after delay ticks, then every period ticks; answers the task id. */
    int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
}
