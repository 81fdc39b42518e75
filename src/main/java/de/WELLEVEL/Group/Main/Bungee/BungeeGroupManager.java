/*
 * Runs as a BungeeCord plugin that keeps each player's rank in memory, backed by a MySQL table,
 * and answers rank queries for other code through the static getGroupManager accessor. onEnable
 * reads or writes config.yml for the database login, fills the lookup maps for prefixes, levels,
 * tablist keys and color codes, then loads stored ranks and expiry times from the database. On
 * every server connect an expired timed rank is dropped so the player falls back to SPIELER, with
 * the database delete and two events run off the event thread. Permission checks are forced to
 * true for the top four ranks.
 */
package de.WELLEVEL.Group.Main.Bungee;

import de.WELLEVEL.Group.Group.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class BungeeGroupManager extends Plugin implements Listener {

    /**
     * Players missing from this map count as SPIELER, because getGroup falls back to that default
     * instead of storing it.
     */
    public Map<UUID, Group> playergroup = new ConcurrentHashMap<UUID, Group>();
    public Map<Group, String> groupprefix = new HashMap<Group, String>();

    /**
     * Per-player expiry in epoch milliseconds as compared in onConnect; -1 marks a rank that never
     * expires.
     */
    public Map<UUID, Long> zeit = new ConcurrentHashMap<UUID, Long>();
    /**
     * Numeric level per group, from SPIELER at 0 up to OWNER at 16, read by isHigher and getHigh.
     */
    public Map<Group, Integer> high = new HashMap<Group, Integer>();
    public Map<Group, String> tablist = new HashMap<Group, String>();
    public Map<Group, String> name = new HashMap<Group, String>();

    /**
     * Groups counted as staff by isInTeam; YOUTUBER, STREAMER, PREMIUMPLUS, PREMIUM and SPIELER
     * are left out.
     */
    public List<Group> team = new ArrayList<Group>();


    private static BungeeGroupManager groupManager;

    public File ordner = new File("plugins//BungeeGroupManager//");
    public File file = new File("plugins//BungeeGroupManager//config.yml");

    public AsyncMySQL async;

    public String database, host, password, user;

    public void onEnable() {
        // On first run the folder is missing, so a config.yml with default MySQL settings is
        // written and then read back into the fields; otherwise the existing file is only read.
        if(!ordner.exists()) {
            ordner.mkdir();
            try {
                file.createNewFile();
                Configuration data = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
                data.set("mysql.host", "localhost");
                data.set("mysql.user", "root");
                data.set("mysql.database", "test");
                data.set("mysql.password", "password");
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(data, file);
                database = data.getString("mysql.database");
                host = data.getString("mysql.host");
                password = data.getString("mysql.password");
                user = data.getString("mysql.user");
            }catch (IOException e) {

            }
        }else {
            try {
                Configuration data = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
                database = data.getString("mysql.database");
                host = data.getString("mysql.host");
                password = data.getString("mysql.password");
                user = data.getString("mysql.user");
            }catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Set before the command and listener are registered and before the maps below are filled,
        // so getGroupManager already returns this instance while high, team and the rest are still
        // empty.
        groupManager = this;


        getProxy().getPluginManager().registerCommand(this, new Rank());
        getProxy().getPluginManager().registerListener(this, this);
        setRankPrefix();

        high.put(Group.SPIELER, 0);
        high.put(Group.PREMIUM, 1);
        high.put(Group.PREMIUMPLUS, 2);
        high.put(Group.YOUTUBER, 3);
        high.put(Group.STREAMER, 4);
        high.put(Group.TESTSUPPORTER, 5);
        high.put(Group.BUILDER, 6);
        high.put(Group.SRBUILDER, 7);
        high.put(Group.SUPPORTER, 8);
        high.put(Group.MODERATOR, 9);
        high.put(Group.DEVELOPER, 10);
        high.put(Group.SRMODERATOR, 11);
        high.put(Group.SRDEVELOPER, 12);
        high.put(Group.ADMIN, 13);
        high.put(Group.MANAGER, 14);
        high.put(Group.HOSTER, 15);
        high.put(Group.OWNER, 16);

        team.add(Group.OWNER);
        team.add(Group.HOSTER);
        team.add(Group.MANAGER);
        team.add(Group.ADMIN);
        team.add(Group.MODERATOR);
        team.add(Group.SRMODERATOR);
        team.add(Group.SUPPORTER);
        team.add(Group.TESTSUPPORTER);
        team.add(Group.BUILDER);
        team.add(Group.SRBUILDER);
        team.add(Group.DEVELOPER);
        team.add(Group.SRDEVELOPER);


        // Four-digit, zero-padded keys running opposite to high, so OWNER gets "0000" and SPIELER
        // "0016"; the padding keeps string order the same as numeric order.
        tablist.put(Group.SPIELER, "0016");
        tablist.put(Group.PREMIUM, "0015");
        tablist.put(Group.PREMIUMPLUS, "0014");
        tablist.put(Group.YOUTUBER, "0013");
        tablist.put(Group.STREAMER, "0012");
        tablist.put(Group.TESTSUPPORTER, "0011");
        tablist.put(Group.BUILDER, "0010");
        tablist.put(Group.SRBUILDER, "0009");
        tablist.put(Group.SUPPORTER, "0008");
        tablist.put(Group.MODERATOR, "0007");
        tablist.put(Group.DEVELOPER, "0006");
        tablist.put(Group.SRMODERATOR, "0005");
        tablist.put(Group.SRDEVELOPER, "0004");
        tablist.put(Group.ADMIN, "0003");
        tablist.put(Group.MANAGER, "0002");
        tablist.put(Group.HOSTER, "0001");
        tablist.put(Group.OWNER, "0000");

        // Minecraft formatting codes per group, returned by getKurzel; several groups share one,
        // such as MANAGER and ADMIN with §4.
        name.put(Group.OWNER, "§4§l");
        name.put(Group.HOSTER, "§d");
        name.put(Group.MANAGER, "§4");
        name.put(Group.ADMIN, "§4");
        name.put(Group.SRDEVELOPER, "§e");
        name.put(Group.SRMODERATOR, "§c");
        name.put(Group.DEVELOPER, "§e");
        name.put(Group.MODERATOR, "§c");
        name.put(Group.SUPPORTER, "§9");
        name.put(Group.SRBUILDER, "§3");
        name.put(Group.BUILDER, "§3");
        name.put(Group.TESTSUPPORTER, "§9");
        name.put(Group.STREAMER, "§5");
        name.put(Group.YOUTUBER, "§5");
        name.put(Group.PREMIUMPLUS, "§b");
        name.put(Group.PREMIUM, "§6");
        name.put(Group.SPIELER, "§7");

        // Port is fixed at 3306; host, user, password and database come from config.yml, so they
        // stay null if reading it failed.
        this.async = new AsyncMySQL(this, host, 3306, user, password, database);
        // Creates the table in the configured database if absent: one row per UUID with its group
        // name, an expiry value and a one-character team flag.
        this.async.update("CREATE TABLE IF NOT EXISTS `" + database + "`.`BungeeGroupManager` (`UUID` VARCHAR(50) NOT NULL,`Group` VARCHAR(50) NOT NULL DEFAULT 'SPIELER',`Zeit` VARCHAR(50) NOT NULL, `Team` VARCHAR(1) NOT NULL,PRIMARY KEY (`UUID`),UNIQUE INDEX `UUID_UNIQUE` (`UUID` ASC));");
        // Stored ranks and expiry times are copied into memory here, so later lookups read the
        // maps rather than the database.
        playergroup.putAll(this.async.getUsers());
        zeit.putAll(this.async.getZeit());
    }

    @EventHandler
    public void onConnect(ServerConnectEvent e) {
        // A rank lapses only when an expiry exists, is not -1 and lies before now; a stored 1000
        // with the clock at 2000 removes the rank, while -1 keeps it.
        if((zeit.containsKey(e.getPlayer().getUniqueId())) && (zeit.get(e.getPlayer().getUniqueId()) != -1) && (zeit.get(e.getPlayer().getUniqueId()) < System.currentTimeMillis())) {
            // Captured before removal, since afterwards getGroup would already answer SPIELER and
            // the remove event would lose the old group.
            Group old = getGroup(e.getPlayer().getUniqueId());
            playergroup.remove(e.getPlayer().getUniqueId());
            zeit.remove(e.getPlayer().getUniqueId());
            // Maps are cleared on the event thread so the player reads as SPIELER at once; the
            // database delete and both events run on a scheduler thread.
            getProxy().getScheduler().runAsync(this, new Runnable() {
                @Override
                public void run() {
                    async.removeGroup(e.getPlayer().getUniqueId());
                    // No executor is passed, as the expiry itself caused the change.
                    getProxy().getPluginManager().callEvent(new PlayerRankEvent(e.getPlayer().getUniqueId(), Group.SPIELER, null));
                    getProxy().getPluginManager().callEvent(new PlayerRankTimeRemoveEvent(e.getPlayer().getUniqueId(), old, Group.SPIELER));
                }
            });
        }
    }

    @EventHandler
    public void onPermissionCheck(PermissionCheckEvent e) {
        // Only players are considered; console and other senders keep whatever result the check
        // already had.
        if((e.getSender() instanceof ProxiedPlayer)) {
            ProxiedPlayer p = (ProxiedPlayer) e.getSender();
            // OWNER, HOSTER, MANAGER and ADMIN pass every permission check; for all other groups
            // the event is left unchanged.
            if ((getGroup(p).equals(Group.OWNER)) || (getGroup(p).equals(Group.HOSTER)) || (getGroup(p).equals(Group.MANAGER)) || (getGroup(p).equals(Group.ADMIN))) {
                e.setHasPermission(true);
            }
        }
    }

    public String getKurzel(Group group) {
        return name.get(group);
    }

    /**
     * Strict comparison of levels from high: isHigher(OWNER, SPIELER) is 16 > 0 and true, while
     * two equal groups give false.
     */
    public boolean isHigher(Group one, Group two) {
        if(high.get(one) > high.get(two)) {
            return true;
        }
        return false;
    }

    /**
     * Unboxes the stored level; every Group constant has an entry once onEnable has run.
     */
    public int getHigh(Group group) {
        return high.get(group);
    }

    public int getHigh(ProxiedPlayer p) {
        return getHigh(getGroup(p));
    }

    /**
     * Unknown UUIDs get SPIELER without being added to the map.
     */
    public Group getGroup(UUID uuid) {
        return playergroup.getOrDefault(uuid, Group.SPIELER);
    }

    public Group getGroup(ProxiedPlayer p) {
        return getGroup(p.getUniqueId());
    }

    //Used to get player prefix
    public String getPrefix(Group group) {
        return groupprefix.get(group);
    }

    //Used to get player prefix
    public String getPrefix(UUID uuid) {
        return groupprefix.get(getGroup(uuid));
    }

    public String getPrefix(ProxiedPlayer p) {
        return groupprefix.get(getGroup(p.getUniqueId()));
    }

    /**
     * Returns the live list, so changes made by callers also change what isInTeam reports.
     */
    public List<Group> getTeamGroups() {
        return team;
    }

    public boolean isInTeam(Group group) {
        return team.contains(group);
    }

    public boolean isInTeam(ProxiedPlayer p) {
        return isInTeam(p.getUniqueId());
    }

    /**
     * A player with no stored rank resolves to SPIELER, which is not in team, so the answer is
     * false.
     */
    public boolean isInTeam(UUID uuid) {
        Group group = getGroup(uuid);
        return isInTeam(group);
    }

    public static BungeeGroupManager getGroupManager() {
        return groupManager;
    }


    /**
     * Staff ranks get a name, a separator and a trailing color; YOUTUBER, STREAMER, PREMIUM and
     * SPIELER get only a color code.
     */
    public void setRankPrefix() {
        groupprefix.put(Group.OWNER, "§4Inhaber §8× §4");
        groupprefix.put(Group.HOSTER, "§dHoster §8× §d");
        groupprefix.put(Group.MANAGER, "§4Manager §8× §4");
        groupprefix.put(Group.ADMIN, "§4Administrator §8× §4");
        groupprefix.put(Group.SRDEVELOPER, "§eSr.Entwickler §8× §e");
        groupprefix.put(Group.SRMODERATOR, "§cSr.Mod §8× §c");
        groupprefix.put(Group.DEVELOPER, "§eEntwickler §8× §e");
        groupprefix.put(Group.MODERATOR, "§cMod §8× §c");
        groupprefix.put(Group.SUPPORTER, "§9Supp §8× §9");
        groupprefix.put(Group.SRBUILDER, "§3Sr.Builder §8× §3");
        groupprefix.put(Group.BUILDER, "§3Builder §8× §3");
        groupprefix.put(Group.TESTSUPPORTER, "§9Test-Supp §8× §9");
        groupprefix.put(Group.YOUTUBER, "§5");
        groupprefix.put(Group.STREAMER, "§5");
        groupprefix.put(Group.PREMIUMPLUS, "§bPremium+ §8× §b");
        groupprefix.put(Group.PREMIUM, "§6");
        groupprefix.put(Group.SPIELER, "§7");
    }
}
