/*
 * Event fired by onConnect's async task after a timed rank expires, holding the player's UUID, the
 * group they had and the group they fall back to, SPIELER there.
 */
package de.WELLEVEL.Group.Main.Bungee;

import de.WELLEVEL.Group.Group.Group;

import java.util.UUID;

import net.md_5.bungee.api.plugin.Event;

public class PlayerRankTimeRemoveEvent extends Event {

    private UUID player;
    private Group oldrank, newrank;

    public PlayerRankTimeRemoveEvent(UUID player, Group oldrank, Group newrank) {
        this.player = player;
        this.oldrank = oldrank;
        this.newrank = newrank;
    }

    public Group getOldGroup() {
        return oldrank;
    }

    public Group getNewGroup() {
        return newrank;
    }

    public UUID getPlayer() {
        return player;
    }
}
