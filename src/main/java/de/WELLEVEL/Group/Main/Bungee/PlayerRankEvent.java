/*
 * BungeeCord event carrying a player's UUID, the group they now hold and the UUID of whoever set
 * it; onConnect fires it with a null executor when a timed rank lapses.
 */
package de.WELLEVEL.Group.Main.Bungee;

import de.WELLEVEL.Group.Group.Group;

import java.util.UUID;

import net.md_5.bungee.api.plugin.Event;

public class PlayerRankEvent extends Event {

    private UUID player;
    private UUID executor;
    private Group group;

    public PlayerRankEvent(UUID player, Group group, UUID executor) {
        this.player = player;
        this.group = group;
        this.executor = executor;
    }

    public Group getGroup() {
        return group;
    }

    public UUID getPlayer() {
        return player;
    }

    public UUID getExecutor() {
        return executor;
    }
}
