/*
 * Event holding a player's UUID plus the group before and after a rank removal; the constructor
 * sets all three values and only getters expose them.
 */
package de.WELLEVEL.Group.Main.Bungee;

import de.WELLEVEL.Group.Group.Group;

import java.util.UUID;

import net.md_5.bungee.api.plugin.Event;

public class PlayerRankRemoveEvent extends Event {
	private UUID player;
	private Group oldrank;
	private Group newrank;
	
	/**
	 * No argument is checked, so null values pass straight through to the getters.
	 */
	public PlayerRankRemoveEvent(UUID player, Group oldrank, Group newrank) {
		this.player = player;
		this.oldrank = oldrank;
		this.newrank = newrank;
	}
	
	public Group getOldGroup() {
		return this.oldrank;
	}
	
	public Group getNewGroup() {
		return this.newrank;
	}
	
	public UUID getPlayer() {
		return this.player;
	}
}
