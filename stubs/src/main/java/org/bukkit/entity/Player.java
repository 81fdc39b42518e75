// Stand-in for the Bukkit API, which no registry serves: only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Player {

    UUID getUniqueId();
}
