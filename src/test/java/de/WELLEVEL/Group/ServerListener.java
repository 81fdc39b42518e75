/*
 * Handles the server plugin's update and remove events. For each it prints the event and then the
 * API's answers for the same player, in the line format ServerIT matches.
 */
package de.WELLEVEL.Group;

import de.WELLEVEL.Group.Group.Group;
import de.WELLEVEL.Group.Main.Spigot.BungeeGroupManager;
import de.WELLEVEL.Group.Main.Spigot.PlayerRankRemoveEvent;
import de.WELLEVEL.Group.Main.Spigot.PlayerRankUpdateEvent;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Another server plugin, beside the jar in the tests: prints the events it hears and what the API then answers. */
public class ServerListener extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        // Registered with itself as owner, so both on methods receive events.
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void on(PlayerRankUpdateEvent e) {
        print("PlayerRankUpdateEvent " + e.getPlayer() + " " + e.getOldGroup() + " -> " + e.getNewGroup(), e.getPlayer());
    }

    @EventHandler
    public void on(PlayerRankRemoveEvent e) {
        print("PlayerRankRemoveEvent " + e.getPlayer() + " " + e.getOldGroup() + " -> " + e.getNewGroup(), e.getPlayer());
    }

    private void print(String event, UUID player) {
        BungeeGroupManager api = BungeeGroupManager.getGroupManager();
        Group group = api.getGroup(player);
        // The server API's comparison method is higher, not isHigher, and ServerIT expects 12 team
        // groups here as well.
        System.out.println(event + " | API: " + group + " " + api.getPrefix(player) + api.getKurzel(group) + " high " + api.getHigh(group)
                + " team " + api.isInTeam(player) + " of " + api.getTeamGroups().size() + " above ADMIN " + api.higher(group, Group.ADMIN));
    }
}
