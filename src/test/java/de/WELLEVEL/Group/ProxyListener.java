/*
 * Each handler turns its event into one text, then print asks the plugin's static API about the
 * same player and adds the answers. The tests can then check the event and the state the API holds
 * while the event is delivered. ProxyIT matches these exact line formats.
 */
package de.WELLEVEL.Group;

import de.WELLEVEL.Group.Group.Group;
import de.WELLEVEL.Group.Main.Bungee.BungeeGroupManager;
import de.WELLEVEL.Group.Main.Bungee.PlayerRankEvent;
import de.WELLEVEL.Group.Main.Bungee.PlayerRankRemoveEvent;
import de.WELLEVEL.Group.Main.Bungee.PlayerRankTimeRemoveEvent;
import de.WELLEVEL.Group.Main.Bungee.PlayerRankUpdateEvent;

import java.util.UUID;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

/** Another proxy plugin, beside the jar in the tests: prints the events it hears and what the API then answers. */
public class ProxyListener extends Plugin implements Listener {

    @Override
    public void onEnable() {
        // The plugin is its own listener, so its on methods receive the four event types.
        getProxy().getPluginManager().registerListener(this, this);
    }

    @EventHandler
    public void on(PlayerRankEvent e) {
        // With no executor this prints "by null", as when Exp joins in ProxyIT.
        print("PlayerRankEvent " + e.getPlayer() + " " + e.getGroup() + " by " + e.getExecutor(), e.getPlayer());
    }

    @EventHandler
    public void on(PlayerRankUpdateEvent e) {
        print("PlayerRankUpdateEvent " + e.getPlayer() + " " + e.getOldGroup() + " -> " + e.getNewGroup(), e.getPlayer());
    }

    @EventHandler
    public void on(PlayerRankRemoveEvent e) {
        print("PlayerRankRemoveEvent " + e.getPlayer() + " " + e.getOldGroup() + " -> " + e.getNewGroup(), e.getPlayer());
    }

    @EventHandler
    public void on(PlayerRankTimeRemoveEvent e) {
        print("PlayerRankTimeRemoveEvent " + e.getPlayer() + " " + e.getOldGroup() + " -> " + e.getNewGroup(), e.getPlayer());
    }

    private void print(String event, UUID player) {
        BungeeGroupManager api = BungeeGroupManager.getGroupManager();
        Group group = api.getGroup(player);
        // The prefix and getKurzel are printed with no space between them. "of" gives the number
        // of team groups, which ProxyIT expects to be 12.
        System.out.println(event + " | API: " + group + " " + api.getPrefix(player) + api.getKurzel(group) + " high " + api.getHigh(group)
                + " team " + api.isInTeam(player) + " of " + api.getTeamGroups().size() + " above ADMIN " + api.isHigher(group, Group.ADMIN));
    }
}
