/*
 * Passes the proxy plugin's reads and writes straight to one MySQL connection opened in the
 * constructor, and each call runs on the caller's thread. Writes add one thing of their own, the
 * team flag.
 */
package de.WELLEVEL.Group.Main.Bungee;

import de.WELLEVEL.Group.Group.Group;
import de.WELLEVEL.Group.MySQL.MySQL;

import java.util.Map;
import java.util.UUID;

/**
 * The proxy plugin's access to the table BungeeGroupManager. Zeit -1 means the group never expires.
 */
public class AsyncMySQL {

    private final BungeeGroupManager plugin;
    private final MySQL mysql;

    public AsyncMySQL(BungeeGroupManager plugin, String host, int port, String user, String password, String database) {
        this.plugin = plugin;
        this.mysql = new MySQL(host, port, user, password, database);
    }

    public void update(String statement) {
        mysql.update(statement);
    }

    public Map<UUID, Group> getUsers() {
        return mysql.getUsers();
    }

    public Map<UUID, Long> getZeit() {
        return mysql.getZeit();
    }

    public void setGroup(UUID uuid, Group group) {
        setGroup(uuid, group, -1L);
    }

    public void setGroup(UUID uuid, Group group, Long zeit) {
        // The team flag is not taken from the caller: the plugin's isInTeam decides it for this
        // group at write time, so the stored flag follows the group.
        mysql.setGroup(uuid, group, zeit, plugin.isInTeam(group));
    }

    public void removeGroup(UUID uuid) {
        mysql.removeGroup(uuid);
    }

    public MySQL getMySQL() {
        return mysql;
    }
}
