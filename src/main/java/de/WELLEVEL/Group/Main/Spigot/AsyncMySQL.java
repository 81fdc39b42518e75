package de.WELLEVEL.Group.Main.Spigot;

import de.WELLEVEL.Group.Group.Group;
import de.WELLEVEL.Group.MySQL.MySQL;

import java.util.Map;
import java.util.UUID;

/**
 * The server plugin's access to the table BungeeGroupManager, which the proxy plugin writes.
 */
public class AsyncMySQL {

	private final MySQL mysql;

	public AsyncMySQL(BungeeGroupManager plugin, String host, int port, String user, String password, String database) {
		this.mysql = new MySQL(host, port, user, password, database);
	}

	public void update(String statement) {
		this.mysql.update(statement);
	}

	public Map<UUID, Group> getUsers() {
		return this.mysql.getUsers();
	}

	public MySQL getMySQL() {
		return this.mysql;
	}
}
