/*
 * Bukkit event holding a player's UUID and the group that player had, with no new group. Like the
 * other rank events, it shares one static handler list through getHandlers and getHandlerList.
 */
package de.WELLEVEL.Group.Main.Spigot;

import de.WELLEVEL.Group.Group.Group;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerRankTimeRemoveEvent extends Event {
	public static HandlerList handlers = new HandlerList();
	private UUID uuid;
	private Group oldrank;

	public PlayerRankTimeRemoveEvent(UUID uuid, Group oldrank) {
		this.uuid = uuid;
		this.oldrank = oldrank;
	}

	public Group getOldRank() {
		return this.oldrank;
	}

	public UUID getPlayer() {
		return this.uuid;
	}

	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
