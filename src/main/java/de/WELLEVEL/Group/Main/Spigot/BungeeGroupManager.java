/*
 * Keeps an in-memory map from player UUID to group, filled from a MySQL table, and answers lookups
 * of a group's level, prefix, colour code and team membership. onEnable reads the connection
 * settings from config.yml, fills the fixed lookup maps, creates the table if needed and loads all
 * stored users. start then rereads the table on a timer, brings the cache in line with it and
 * calls rank events for each difference. UUID lookups fall back to SPIELER for players with no
 * cached group.
 */
package de.WELLEVEL.Group.Main.Spigot;

import de.WELLEVEL.Group.Group.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class BungeeGroupManager extends JavaPlugin implements Listener {
	/**
	 * Concurrent because the timer task in start writes it off the main thread while the lookup
	 * methods read it.
	 */
	public Map<UUID, Group> playergroup = new ConcurrentHashMap<>();
	public Map<Group, String> groupprefix = new HashMap<>();
	public Map<UUID, Long> zeit = new HashMap<>();
	/**
	 * Rank level per group; a larger number outranks a smaller one, from SPIELER at 0 to OWNER at
	 * 16.
	 */
	public Map<Group, Integer> high = new HashMap<>();
	/**
	 * Four-digit strings in reverse of the level order, so sorting them as text puts OWNER
	 * ("0000") first and SPIELER ("0016") last.
	 */
	public Map<Group, String> tablist = new HashMap<>();
	public Map<Group, String> name = new HashMap<>();
	/**
	 * Groups counted as staff by isInTeam; the list order plays no part in that check.
	 */
	public List<Group> team = new ArrayList<>();

	private static BungeeGroupManager groupManager;

	/**
	 * Relative paths, so they resolve against the server's working directory.
	 */
	public File ordner = new File("plugins//BungeeGroupManager//");
	public File file = new File("plugins//BungeeGroupManager//config.yml");

	public String database;
	public String host;
	public String password;
	public String user;

	@Override
	public void onEnable() {
		// When the folder is new, the defaults are written to config.yml and used.
		if (!this.ordner.exists()) {
			// mkdir creates only the last folder, so the plugins folder must already exist.
			this.ordner.mkdir();
			try {
				this.file.createNewFile();
				YamlConfiguration data = YamlConfiguration.loadConfiguration(this.file);
				data.set("mysql.host", "localhost");
				data.set("mysql.user", "root");
				data.set("mysql.database", "test");
				data.set("mysql.password", "password");
				data.save(this.file);
				this.database = data.getString("mysql.database");
				this.host = data.getString("mysql.host");
				this.password = data.getString("mysql.password");
				this.user = data.getString("mysql.user");
			} catch (IOException e) {
			}
		} else {
			// Keys missing from an existing file are read as null.
			YamlConfiguration data = YamlConfiguration.loadConfiguration(this.file);
			this.database = data.getString("mysql.database");
			this.host = data.getString("mysql.host");
			this.password = data.getString("mysql.password");
			this.user = data.getString("mysql.user");
		}
		// Set before start so the timer task, which reaches the plugin through getGroupManager,
		// finds an instance.
		groupManager = this;
		setRankPrefix();
		// The task's first run comes 20 ticks later, after the maps below are filled.
		start();
		this.high.put(Group.SPIELER, 0);
		this.high.put(Group.PREMIUM, 1);
		this.high.put(Group.PREMIUMPLUS, 2);
		this.high.put(Group.YOUTUBER, 3);
		this.high.put(Group.STREAMER, 4);
		this.high.put(Group.TESTSUPPORTER, 5);
		this.high.put(Group.BUILDER, 6);
		this.high.put(Group.SRBUILDER, 7);
		this.high.put(Group.SUPPORTER, 8);
		this.high.put(Group.MODERATOR, 9);
		this.high.put(Group.DEVELOPER, 10);
		this.high.put(Group.SRMODERATOR, 11);
		this.high.put(Group.SRDEVELOPER, 12);
		this.high.put(Group.ADMIN, 13);
		this.high.put(Group.MANAGER, 14);
		this.high.put(Group.HOSTER, 15);
		this.high.put(Group.OWNER, 16);
		this.team.add(Group.OWNER);
		this.team.add(Group.HOSTER);
		this.team.add(Group.MANAGER);
		this.team.add(Group.ADMIN);
		this.team.add(Group.MODERATOR);
		this.team.add(Group.SRMODERATOR);
		this.team.add(Group.SUPPORTER);
		this.team.add(Group.TESTSUPPORTER);
		this.team.add(Group.BUILDER);
		this.team.add(Group.SRBUILDER);
		this.team.add(Group.DEVELOPER);
		this.team.add(Group.SRDEVELOPER);

		this.tablist.put(Group.SPIELER, "0016");
		this.tablist.put(Group.PREMIUM, "0015");
		this.tablist.put(Group.PREMIUMPLUS, "0014");
		this.tablist.put(Group.YOUTUBER, "0013");
		this.tablist.put(Group.STREAMER, "0012");
		this.tablist.put(Group.TESTSUPPORTER, "0011");
		this.tablist.put(Group.BUILDER, "0010");
		this.tablist.put(Group.SRBUILDER, "0009");
		this.tablist.put(Group.SUPPORTER, "0008");
		this.tablist.put(Group.MODERATOR, "0007");
		this.tablist.put(Group.DEVELOPER, "0006");
		this.tablist.put(Group.SRMODERATOR, "0005");
		this.tablist.put(Group.SRDEVELOPER, "0004");
		this.tablist.put(Group.ADMIN, "0003");
		this.tablist.put(Group.MANAGER, "0002");
		this.tablist.put(Group.HOSTER, "0001");
		this.tablist.put(Group.OWNER, "0000");

		this.name.put(Group.OWNER, "§4");
		this.name.put(Group.HOSTER, "§d");
		this.name.put(Group.MANAGER, "§4");
		this.name.put(Group.ADMIN, "§4");
		this.name.put(Group.SRDEVELOPER, "§e");
		this.name.put(Group.SRMODERATOR, "§c");
		this.name.put(Group.DEVELOPER, "§e");
		this.name.put(Group.MODERATOR, "§c");
		this.name.put(Group.SUPPORTER, "§9");
		this.name.put(Group.SRBUILDER, "§3");
		this.name.put(Group.BUILDER, "§3");
		this.name.put(Group.TESTSUPPORTER, "§9");
		this.name.put(Group.STREAMER, "§5");
		this.name.put(Group.YOUTUBER, "§5");
		this.name.put(Group.PREMIUMPLUS, "§b");
		this.name.put(Group.PREMIUM, "§6");
		this.name.put(Group.SPIELER, "§7");

		// Each use opens its own connection on the fixed port 3306 and closes it when done.
		AsyncMySQL async = new AsyncMySQL(this, this.host, 3306, this.user, this.password, this.database);
		// UUID is the primary key, so a player has at most one row; Group defaults to SPIELER.
		async.update("CREATE TABLE IF NOT EXISTS `" + this.database
				+ "`.`BungeeGroupManager` (`UUID` VARCHAR(50) NOT NULL,`Group` "
				+ "VARCHAR(50) NOT NULL DEFAULT 'SPIELER',`Zeit` VARCHAR(50) NOT NULL, "
				+ "`Team` VARCHAR(1) NOT NULL,PRIMARY KEY (`UUID`),"
				+ "UNIQUE INDEX `UUID_UNIQUE` (`UUID` ASC));");

		// Seeds the cache with every stored user so lookups work before the first timer run.
		this.playergroup.putAll(async.getUsers());
		async.getMySQL().closeConnection();
	}

	public String getKurzel(Group g) {
		return name.get(g);
	}

	/**
	 * Strictly greater: higher(ADMIN, MODERATOR) is 13 > 9, true, while equal levels give false.
	 * Both groups must have an entry in high, since unboxing a null value throws
	 * NullPointerException.
	 */
	public boolean higher(Group one, Group two) {
		if (high.get(one) > high.get(two)) {
			return true;
		}
		return false;
	}

	public int getHigh(Group group) {
		return high.get(group);
	}

	public int getHigh(Player p) {
		return getHigh(getGroup(p.getUniqueId()));
	}

	/**
	 * Players missing from the cache count as SPIELER, so the Player and UUID overloads always
	 * pass a group to the lookups.
	 */
	public Group getGroup(UUID uuid) {
		return this.playergroup.getOrDefault(uuid, Group.SPIELER);
	}

	public Group getGroup(Player p) {
		return getGroup(p.getUniqueId());
	}

	public String getPrefix(Group group) {
		return this.groupprefix.get(group);
	}

	public String getPrefix(Player p) {
		return getPrefix(getGroup(p.getUniqueId()));
	}

	public String getPrefix(UUID uuid) {
		return getPrefix(getGroup(uuid));
	}

	/**
	 * Returns the live list, so a caller's changes also change what isInTeam reports.
	 */
	public List<Group> getTeamGroups() {
		return this.team;
	}

	public boolean isInTeam(Group group) {
		return this.team.contains(group);
	}

	public boolean isInTeam(Player p) {
		return isInTeam(p.getUniqueId());
	}

	public boolean isInTeam(UUID uuid) {
		Group group = getGroup(uuid);
		return isInTeam(group);
	}

	public static BungeeGroupManager getGroupManager() {
		return groupManager;
	}

	public void setRankPrefix() {
		this.groupprefix.put(Group.OWNER, "§4Inhaber §8× §4");

		this.groupprefix.put(Group.HOSTER, "§dHoster §8× §d");
		this.groupprefix.put(Group.MANAGER, "§4Manager §8× §4");
		this.groupprefix.put(Group.ADMIN, "§4Administrator §8× §4");
		this.groupprefix.put(Group.SRDEVELOPER, "§eSr.Entwickler §8× §e");
		this.groupprefix.put(Group.SRMODERATOR, "§cSr.Mod §8× §c");
		this.groupprefix.put(Group.DEVELOPER, "§eEntwickler §8× §e");
		this.groupprefix.put(Group.MODERATOR, "§cMod §8× §c");
		this.groupprefix.put(Group.SUPPORTER, "§9Supp §8× §9");
		this.groupprefix.put(Group.SRBUILDER, "§3Sr.Builder §8× §3");
		this.groupprefix.put(Group.BUILDER, "§3Builder §8× §3");
		this.groupprefix.put(Group.TESTSUPPORTER, "§9Test-Supp §8× §9");
		this.groupprefix.put(Group.YOUTUBER, "§5");
		this.groupprefix.put(Group.STREAMER, "§5");
		this.groupprefix.put(Group.PREMIUMPLUS, "§bPremium+ §8× §b");
		this.groupprefix.put(Group.PREMIUM, "§6");
		this.groupprefix.put(Group.SPIELER, "§7");
	}

	public void start() {
		// Periodically reloads the ranks from the database and fires an event when one changed
		Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {
			@Override
			public void run() {
				try {
					List<Event> events = new ArrayList<>();
					AsyncMySQL async = new AsyncMySQL(BungeeGroupManager.getGroupManager(), BungeeGroupManager.this.host, 3306, BungeeGroupManager.this.user, BungeeGroupManager.this.password,
							BungeeGroupManager.this.database);

					// A copy of the cache merged with the stored rows, so the loop visits UUIDs
					// found in either. Example: cache {A: PREMIUM, B: ADMIN} and stored {A:
					// PREMIUM, C: BUILDER} give no event for A, an update event from null to
					// BUILDER for C, and update and remove events for B.
					Map<UUID, Group> user = new HashMap<>(BungeeGroupManager.this.playergroup);
					// The table is read once per run.
					Map<UUID, Group> stored = async.getUsers();

					user.putAll(stored);
					for (UUID uuid : user.keySet()) {
						// A UUID that is no longer in the database result is reported as moved to
						// SPIELER and leaves the cache.
						if (stored.containsKey(uuid)) {
							if (stored.get(uuid) != BungeeGroupManager.this.playergroup.get(uuid)) {
								// Each change found adds its event; all are called once the cache
								// is updated. The old group is null if the UUID was not cached
								// before.
								events.add(new PlayerRankUpdateEvent(uuid, BungeeGroupManager.this.playergroup.get(uuid), stored.get(uuid)));
							}
						} else {
							// Must run before the next line, which removes the entry; after
							// removal this get would return null.
							events.add(new PlayerRankUpdateEvent(uuid, BungeeGroupManager.this.playergroup.get(uuid), Group.SPIELER));
							// remove returns the group the UUID had, which becomes the event's old
							// group.
							events.add(new PlayerRankRemoveEvent(uuid, BungeeGroupManager.this.playergroup.remove(uuid), Group.SPIELER));
						}
					}
					// Written only after the loop, so the comparisons above see the cache as it
					// was before this run.
					BungeeGroupManager.this.playergroup.putAll(stored);
					async.getMySQL().closeConnection();
					for (Event event : events) {
						Bukkit.getPluginManager().callEvent(event);
					}
				} catch (Exception e) {
					System.out.println("[BungeeGroupManager] Can´t update the ranks! SQL error...");
					e.printStackTrace();
				}
			}
		}, 20L, 600L);
	}
}
