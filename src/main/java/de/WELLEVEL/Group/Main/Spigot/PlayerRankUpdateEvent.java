/*
 * Bukkit event carrying a player's UUID with the old and new group. The refresh task calls it for
 * each stored group that differs from the cached one, and when a UUID drops out of the table; the
 * old group is null for a UUID not cached before.
 */
package de.WELLEVEL.Group.Main.Spigot;

import de.WELLEVEL.Group.Group.Group;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerRankUpdateEvent extends Event {
	public static HandlerList handlers = new HandlerList();
	private UUID uuid;
	private Group oldrank;
	private Group newrank;

	public PlayerRankUpdateEvent(UUID uuid, Group oldrank, Group newrank) {
		this.uuid = uuid;
		this.oldrank = oldrank;
		this.newrank = newrank;
	}

	public UUID getPlayer() {
		return this.uuid;
	}

	public Group getOldGroup() {
		return this.oldrank;
	}

	public Group getNewGroup() {
		return this.newrank;
	}

	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
