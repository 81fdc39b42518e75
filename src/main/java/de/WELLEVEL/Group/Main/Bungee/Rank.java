/*
 * Implements the proxy-wide /rank command, with tab completion, so that players in the OWNER,
 * ADMIN, MANAGER or SRMODERATOR groups can list, inspect, assign and remove ranks. execute
 * branches on the argument count and the first word. Targets online on the proxy are resolved
 * through ProxyServer, and any other name goes through UUIDFetcher's two-step callback lookup
 * (name to UUID, then UUID to name). Rank changes go through setGroup or removeGroup. Each of
 * these opens an AsyncMySQL connection, updates the shared playergroup and zeit maps of the
 * BungeeGroupManager singleton, closes the connection and fires a rank event. For online targets,
 * execute then rebuilds the display name.
 */
package de.WELLEVEL.Group.Main.Bungee;

import de.WELLEVEL.Group.Group.Group;
import de.WELLEVEL.Group.UUIDFetcher.UUIDFetcher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * Registered as a command and as its own tab completer, so both paths apply the same four-group
 * gate before doing anything.
 */
public class Rank extends Command implements TabExecutor {

    /**
     * Registers the command under the single name "rank", with no permission node and no aliases;
     * access is controlled only by the group checks inside execute and onTabComplete.
     */
    public Rank() {
        super("rank");
    }

    /**
     * Colour-coded tag placed in front of nearly every reply; it is public and mutable, so
     * changing it alters every message this class sends.
     */
    public String prefix = "§8┃ §eSystem §7»";

    /**
     * Chooses a subcommand from args.length first and then from args[0]: one word covers users and
     * groups, two cover remove and user, three cover set without a duration, and four cover set
     * with a duration. Any other shape from an allowed sender gets the help text.
     */
    @Override
    public void execute(CommandSender sender, String[] args) {
        // Senders that are not players, such as the console, fall through and get no reply at all,
        // because the reply code needs a ProxiedPlayer.
        if (sender instanceof ProxiedPlayer) {
            BungeeGroupManager manager = BungeeGroupManager.getGroupManager();
            ProxiedPlayer p = (ProxiedPlayer) sender;
            Group g = manager.getGroup(p);
            // Only these four groups may use the command; players in any other group are silently
            // ignored, with no error or help message.
            if (g.equals(Group.OWNER) || g.equals(Group.ADMIN) || g.equals(Group.MANAGER) || g.equals(Group.SRMODERATOR)) {
                if (args.length == 1) {
                    if (args[0].equalsIgnoreCase("users")) {
                        // Runs on the proxy scheduler's async pool because it does one UUIDFetcher
                        // name lookup per cached player, which would otherwise hold up the command
                        // call.
                        ProxyServer.getInstance().getScheduler().runAsync(BungeeGroupManager.getGroupManager(), new Runnable() {
                            @Override
                            public void run() {
                                // The outer loop walks Group.values(), so the output is grouped in
                                // enum declaration order, and groups for which isInTeam returns
                                // false are skipped entirely.
                                for (Group group : Group.values()) {
                                    if (manager.isInTeam(group)) {
                                        // Scans every UUID in the in-memory playergroup map once
                                        // per team group, so only players currently held in that
                                        // cache are listed; nothing is read from the database
                                        // here.
                                        for (UUID uuid : manager.playergroup.keySet()) {
                                            if (manager.getGroup(uuid).equals(group)) {
                                                // A failed name lookup drops just that player from
                                                // the listing and the loop goes on with the next
                                                // UUID.
                                                try {
                                                    String name = UUIDFetcher.getName(uuid);
                                                    p.sendMessage(prefix + " " + manager.getPrefix(uuid) + name);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    } else if (args[0].equalsIgnoreCase("groups")) {
                        // Lists all groups, each prefixed by its getKurzel value and shown in the
                        // readable form from parse, in enum order and on one line.
                        p.sendMessage(this.prefix + " " + "§7Gruppen§8:");
                        // Starting with null lets the first entry go in without a leading
                        // separator; every later entry is appended after a grey comma.
                        String msg = null;
                        for (Group group : Group.values()) {
                            if (msg == null) {
                                msg = manager.getKurzel(group) + this.parse(group.name());
                            } else {
                                msg = msg + "§7, " + manager.getKurzel(group) + this.parse(group.name());
                            }
                        }
                        p.sendMessage(this.prefix + " " + msg);
                        return;
                    } else {
                        sendHelp(p);
                    }
                } else if (args.length == 2) {
                    // Removal of an online player: the target is looked up by exact name on this
                    // proxy, and only if that fails is the offline lookup used.
                    if (args[0].equalsIgnoreCase("remove")) {
                        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(args[1]);
                        if (player != null) {
                            // Passes when isHigher returns true for the sender's group against the
                            // target's current group; OWNER passes regardless of the target.
                            if (manager.isHigher(g, manager.getGroup(player)) || g.equals(Group.OWNER)) {
                                removeGroup(player.getUniqueId());
                                // Rebuilt after removeGroup has cleared the cached group, so the
                                // prefix is read from the updated state.
                                setDisplayName(player);
                                p.sendMessage(prefix + " §7Du hast die Rechte von §6" + player.getName() + " §7entfernt.");
                            } else {
                                p.sendMessage(prefix + " §cDu hast nicht die benötigten Rechte dafür.");
                            }
                        } else {
                            // Offline path: the name is resolved to a UUID and then back to the
                            // stored spelling used in the reply. This catch only sees exceptions
                            // thrown out of the getUUID call itself, not anything raised later
                            // inside the callbacks.
                            try {
                                UUIDFetcher.getUUID(args[1], new Consumer<UUID>() {
                                    @Override
                                    public void accept(UUID uuid) {
                                        UUIDFetcher.getName(uuid, new Consumer<String>() {
                                            @Override
                                            public void accept(String name) {
                                                // Same rule as the online case, but the target's
                                                // group is read by UUID, and no display name is
                                                // touched because there is no connected player.
                                                if (manager.isHigher(g, manager.getGroup(uuid)) || g.equals(Group.OWNER)) {
                                                    removeGroup(uuid);
                                                    p.sendMessage(prefix + " §7Du hast die Rechte von §6" + name + " §7entfernt.");
                                                } else {
                                                    p.sendMessage(prefix + " §cDu hast nicht die benötigten Rechte dafür.");
                                                }
                                            }
                                        });
                                    }
                                });
                            } catch (Exception ex) {
                                p.sendMessage(prefix + " §cSpieler wurde nicht gefunden.");
                            }
                        }
                    } else if (args[0].equalsIgnoreCase("user")) {
                        // Shows a player's rank details; the online check happens first, as with
                        // remove.
                        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(args[1]);
                        if (player != null) {
                            // Wider than the check used for changes: ADMIN, MANAGER and OWNER may
                            // view anyone, while SRMODERATOR may view only targets for which
                            // isHigher holds.
                            if (manager.isHigher(g, manager.getGroup(player)) || g.equals(Group.ADMIN) || g.equals(Group.MANAGER) || g.equals(Group.OWNER)) {
                                p.sendMessage(prefix + " §7Spieler §8× §e" + player.getName());
                                p.sendMessage(prefix + " §7Team §8× §e"
                                        + (manager.isInTeam(player) ? "§aJa" : "§cNein"));
                                // No zeit entry means no time line is printed at all; the group
                                // and prefix lines still follow.
                                if (manager.zeit.containsKey(player.getUniqueId())) {
                                    // A value of -1 marks a permanent rank (setGroup without a
                                    // duration stores -1L), and any other value is an expiry in
                                    // epoch milliseconds.
                                    if (manager.zeit.get(player.getUniqueId()) != -1) {
                                        // An expiry already in the past prints nothing, so an
                                        // expired but not yet cleared rank shows no time line.
                                        if (manager.zeit.get(player.getUniqueId()) > System.currentTimeMillis()) {
                                            // Remaining time is cut to whole seconds and then
                                            // split into days, hours, minutes and leftover seconds
                                            // by repeated division and subtraction. For example,
                                            // 90061 seconds gives 1 day with 3661 left, then 1
                                            // hour with 61 left, then 1 minute with 1 second left.
                                            long seconds = (manager.zeit.get(player.getUniqueId()) - System.currentTimeMillis()) / 1000;
                                            int day = 86400;
                                            int days = (int) Math.floor((double) seconds / day);
                                            int rest = (int) (seconds - days * day);
                                            int hours = (int) Math.floor((double) rest / 3600);
                                            rest = rest - hours * 3600;
                                            int minutes = (int) Math.floor((double) rest / 60);
                                            rest = rest - minutes * 60;
                                            // Shows only the two largest units, starting from the
                                            // first non-zero one, with singular or plural German
                                            // words. Continuing the example, the text is "1 Tag
                                            // und 1 Stunde"; when every part is zero, the text is
                                            // the red "Error" marker instead.
                                            String time = (days != 0 ? (days == 1 ? "1 Tag" : days + " Tage") + " und "
                                                    + (hours == 1 ? "1 Stunde" : hours + " Stunden") : (hours != 0 ? (hours == 1 ? "1 Stunde" : hours + " Stunden")
                                                    + " und " + (minutes == 1 ? "1 Minute" : minutes + " Minuten") :
                                                    (minutes != 0 ? (minutes == 1 ? "1 Minute" : minutes + " Minuten") + " und " + (rest == 1 ? "1 Sekunde" : rest + " Sekunden") : (rest != 0 ? (rest == 1 ? "1 Sekunde" : rest + " Sekunden") : "§cError"))));
                                            p.sendMessage(prefix + " §7Zeit §8× §eTemporär §7(§c" + time + "§7)");
                                        }
                                    } else {
                                        p.sendMessage(prefix + " §7Zeit §8× §eDauerhaft");
                                    }
                                }
                                p.sendMessage(prefix + " §7Gruppe §8× §e" + parse(manager.getGroup(player).name()));
                                p.sendMessage(prefix + " §7Prefix §8× §e" + manager.getPrefix(player) + player.getName());
                            } else {
                                p.sendMessage(prefix + " §cDu hast nicht die benötigten Rechte dafür.");
                            }
                        } else {
                            // Offline variant of the same report, built from the UUID-based
                            // manager lookups and the name returned by UUIDFetcher.
                            try {
                                UUIDFetcher.getUUID(args[1], new Consumer<UUID>() {
                                    @Override
                                    public void accept(UUID uuid) {
                                        UUIDFetcher.getName(uuid, new Consumer<String>() {
                                            @Override
                                            public void accept(String name) {
                                                if (manager.isHigher(g, manager.getGroup(uuid)) || g.equals(Group.ADMIN) || g.equals(Group.MANAGER) || g.equals(Group.OWNER)) {
                                                    p.sendMessage(prefix + " §7Spieler §8× §e" + name);
                                                    p.sendMessage(prefix + " §7Team §8× §e"
                                                            + (manager.isInTeam(uuid) ? "§aJa" : "§cNein"));
                                                    // Same time logic as the online branch, keyed by the
                                                    // looked-up UUID instead of a connected player's id.
                                                    if (manager.zeit.containsKey(uuid)) {
                                                        if (manager.zeit.get(uuid) != -1) {
                                                            if (manager.zeit.get(uuid) > System.currentTimeMillis()) {
                                                                long seconds = (manager.zeit.get(uuid) - System.currentTimeMillis()) / 1000;
                                                                int day = 86400;
                                                                int days = (int) Math.floor((double) seconds / day);
                                                                int rest = (int) (seconds - days * day);
                                                                int hours = (int) Math.floor((double) rest / 3600);
                                                                rest = rest - hours * 3600;
                                                                int minutes = (int) Math.floor((double) rest / 60);
                                                                rest = rest - minutes * 60;
                                                                String time = (days != 0 ? (days == 1 ? "1 Tag" : days + " Tage") + " und "
                                                                        + (hours == 1 ? "1 Stunde" : hours + " Stunden") : (hours != 0 ? (hours == 1 ? "1 Stunde" : hours + " Stunden")
                                                                        + " und " + (minutes == 1 ? "1 Minute" : minutes + " Minuten") :
                                                                        (minutes != 0 ? (minutes == 1 ? "1 Minute" : minutes + " Minuten") + " und " + (rest == 1 ? "1 Sekunde" : rest + " Sekunden") : (rest != 0 ? (rest == 1 ? "1 Sekunde" : rest + " Sekunden") : "§cError"))));
                                                                p.sendMessage(prefix + " §7Zeit §8× §eTemporär §7(§c" + time + "§7)");
                                                            }
                                                        } else {
                                                            p.sendMessage(prefix + " §7Zeit §8× §eDauerhaft");
                                                        }
                                                    }
                                                    p.sendMessage(prefix + " §7Gruppe §8× §e" + parse(manager.getGroup(uuid).name()));
                                                    p.sendMessage(prefix + " §7Prefix §8× §e" + manager.getPrefix(uuid) + name);
                                                } else {
                                                    p.sendMessage(prefix + " §cDu hast nicht die benötigten Rechte dafür.");
                                                }
                                            }
                                        });
                                    }
                                });
                            } catch (Exception ex) {
                                p.sendMessage(prefix + " §cSpieler wurde nicht gefunden.");
                            }
                        }
                    } else {
                        sendHelp(p);
                    }
                } else if (args.length == 3) {
                    // Permanent assignment: /rank set <player> <group>.
                    if (args[0].equalsIgnoreCase("set")) {
                        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(args[1]);
                        if (player != null) {
                            try {
                                // The group argument is upper-cased before valueOf, so "admin" and
                                // "Admin" both match ADMIN; an unknown name throws and ends in the
                                // catch that lists the valid groups.
                                Group group = Group.valueOf(args[2].toUpperCase());
                                // Both the target's current group and the requested group must
                                // pass isHigher against the sender's group, so a non-owner can
                                // neither touch certain ranks nor hand them out; OWNER skips both
                                // checks.
                                if ((manager.isHigher(g, manager.getGroup(player)) && manager.isHigher(g, group)) || g.equals(Group.OWNER)) {
                                    // Setting SPIELER is treated as a removal: the stored row and
                                    // cached entries are deleted instead of a SPIELER row being
                                    // written.
                                    if (group.equals(Group.SPIELER)) {
                                        removeGroup(player.getUniqueId());
                                        setDisplayName(player);
                                        p.sendMessage(prefix + " §7Du hast die Rechte von §6" + player.getName() + " §7entfernt.");
                                    } else {
                                        setGroup(player.getUniqueId(), group);
                                        p.sendMessage(prefix + " §7Du hast §6" + player.getName() + " §7die Gruppe §c" + manager.getKurzel(group) + parse(group.name()) + " §7gesetzt.");
                                        // The target is only told about groups for which isInTeam
                                        // returns true; other assignments happen without a message
                                        // to them.
                                        if (manager.isInTeam(group)) {
                                            player.sendMessage(prefix + " §7Du bist nun " + manager.getKurzel(group) + parse(group.name()) + "§7.");
                                        }
                                        setDisplayName(player);
                                        // Fired after setGroup, which has already fired its own
                                        // PlayerRankUpdateEvent, so listeners see the update event
                                        // first and then this one with the acting player's UUID.
                                        ProxyServer.getInstance().getPluginManager().callEvent(new PlayerRankEvent(player.getUniqueId(), group, p.getUniqueId()));
                                    }
                                } else {
                                    p.sendMessage(prefix + " §cDu hast nicht die benötigten Rechte dafür.");
                                }
                            } catch (Exception ex) {
                                // Any exception from the try block ends up here, not only an
                                // unknown group name, and the reply lists every group in parse
                                // form, each in green.
                                p.sendMessage(prefix + " §7Gruppe konnte nicht gefunden werden.");
                                String msg = null;
                                for (Group group : Group.values()) {
                                    if (msg == null) {
                                        msg = "§a" + parse(group.name());
                                    } else {
                                        msg = msg + "§7, §a" + parse(group.name());
                                    }
                                }
                                p.sendMessage(prefix + " " + msg);
                            }
                        } else {
                            try {
                                // The group is parsed before the name lookup, so a bad group name
                                // is reported without starting any UUID lookup.
                                Group group = Group.valueOf(args[2].toUpperCase());
                                try {
                                    UUIDFetcher.getUUID(args[1], new Consumer<UUID>() {
                                        @Override
                                        public void accept(UUID uuid) {
                                            UUIDFetcher.getName(uuid, new Consumer<String>() {
                                                @Override
                                                public void accept(String name) {
                                                    // Same two-sided isHigher rule as the online set,
                                                    // evaluated inside the callback once the UUID is
                                                    // known.
                                                    if ((manager.isHigher(g, manager.getGroup(uuid)) && manager.isHigher(g, group)) || g.equals(Group.OWNER)) {
                                                        if (group.equals(Group.SPIELER)) {
                                                            removeGroup(uuid);
                                                            p.sendMessage(prefix + " §7Du hast die Rechte von §6" + manager.getPrefix(uuid) + name + " §7entfernt.");
                                                        } else {
                                                            // No display name update here, since the target is
                                                            // not connected to this proxy; only the database,
                                                            // the cache and the events are changed.
                                                            setGroup(uuid, group);
                                                            p.sendMessage(prefix + " §7Du hast §6" + name + " §7die Gruppe §c" + manager.getKurzel(group) + parse(group.name()) + " §7gesetzt.");
                                                            ProxyServer.getInstance().getPluginManager().callEvent(new PlayerRankEvent(uuid, group, p.getUniqueId()));
                                                        }
                                                    } else {
                                                        p.sendMessage(prefix + " §cDu hast nicht die benötigten Rechte dafür.");
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception ex) {
                                    p.sendMessage(prefix + " §cSpieler wurde nicht gefunden.");
                                }
                            } catch (Exception ex) {
                                p.sendMessage(prefix + " §7Gruppe konnte nicht gefunden werden.");
                                String msg = null;
                                for (Group group : Group.values()) {
                                    if (msg == null) {
                                        msg = "§a" + parse(group.name());
                                    } else {
                                        msg = msg + "§7, §a" + parse(group.name());
                                    }
                                }
                                p.sendMessage(prefix + " " + msg);
                            }
                        }
                    } else {
                        sendHelp(p);
                    }
                } else if (args.length == 4 && args[0].equalsIgnoreCase("set")) {
                    ProxiedPlayer player = ProxyServer.getInstance().getPlayer(args[1]);
                    if (player != null) {
                        try {
                            Group group = Group.valueOf(args[2].toUpperCase());
                            if ((manager.isHigher(g, manager.getGroup(player)) && manager.isHigher(g, group)) || g.equals(Group.OWNER)) {
                                // Duration: a number followed by a unit letter (w, d, h, m, s)

                                String duration = args[3];

                                // The duration is split into its last character (the unit) and
                                // everything before it (the count), so "2d" gives unit "d" and
                                // count "2".
                                String timeunit = duration.substring(duration.length() - 1);
                                String value = duration.substring(0, duration.length() - 1);

                                try {
                                    // A count that is not an integer throws NumberFormatException,
                                    // which the inner catch turns into the usage hint, and no rank
                                    // is changed.
                                    int i = Integer.valueOf(value);
                                    long time;
                                    String durationText;
                                    if (timeunit.equalsIgnoreCase("d") || timeunit.equalsIgnoreCase("days") || timeunit.equalsIgnoreCase("day")) {
                                        // Each unit multiplies the count by its length in
                                        // milliseconds; for example, "2d" gives 2 × 86400000 =
                                        // 172800000 ms and the text "2 Tage".
                                        time = 86400000L * i;
                                        durationText = i == 1 ? i + " Tag" : i + " Tage";
                                    } else if (timeunit.equalsIgnoreCase("w") || timeunit.equalsIgnoreCase("week") || timeunit.equalsIgnoreCase("weeks")) {
                                        time = 604800000L * i;
                                        durationText = i == 1 ? i + " Woche" : i + " Wochen";

                                    } else if (timeunit.equalsIgnoreCase("h") || timeunit.equalsIgnoreCase("hour") || timeunit.equalsIgnoreCase("hours")) {
                                        time = 3600000L * i;
                                        durationText = i == 1 ? i + " Stunde" : i + " Stunden";
                                    } else if (timeunit.equalsIgnoreCase("m") || timeunit.equalsIgnoreCase("minute") || timeunit.equalsIgnoreCase("minutes")) {
                                        time = 60000L * i;
                                        durationText = i == 1 ? i + " Minute" : i + " Minuten";
                                    } else if (timeunit.equalsIgnoreCase("s") || timeunit.equalsIgnoreCase("sec") || timeunit.equalsIgnoreCase("seconds")) {
                                        time = 1000L * i;
                                        durationText = i == 1 ? i + " Sekunde" : i + " Sekunden";

                                    } else {
                                        // An unknown unit letter lists the accepted units and
                                        // returns before any data is changed.
                                        p.sendMessage(prefix + " §7Verfügbare Zeiteinheiten§8: §ew §7(§cWochen§7)§8, §ed §7(§cTage§7)§8, §eh §7(§cStunden§7)§8, §em §7(§cMinuten§7) und §es §7(§cSekunden§7)");
                                        return;
                                    }
                                    // SPIELER with a duration is still a permanent removal; the
                                    // parsed time is not used.
                                    if (group.equals(Group.SPIELER)) {
                                        removeGroup(player.getUniqueId());
                                        setDisplayName(player);
                                        p.sendMessage(prefix + " §7Du hast die Rechte von §6" + player.getName() + " §7entfernt.");
                                        return;
                                    } else {
                                        // The stored value is an absolute expiry: the current time
                                        // plus the parsed length, in epoch milliseconds.
                                        setGroup(player.getUniqueId(), group, time + System.currentTimeMillis());
                                    }
                                    p.sendMessage(prefix + " §7Du hast §6" + player.getName() + " §7die Gruppe §c" + manager.getKurzel(group) + parse(group.name()) + " §7für §c" + durationText + " §7gesetzt.");
                                    // As with the permanent set, only team groups trigger a
                                    // message to the target.
                                    if (manager.isInTeam(group)) {
                                        player.sendMessage(prefix + " §7Du bist nun " + manager.getKurzel(group) + parse(group.name()) + " §7.");
                                    }
                                    setDisplayName(player);

                                    // Fired after the display name is rebuilt, with the target,
                                    // the new group and the acting player's UUID.
                                    ProxyServer.getInstance().getPluginManager().callEvent(new PlayerRankEvent(player.getUniqueId(), group, p.getUniqueId()));
                                } catch (NumberFormatException ex) {
                                    p.sendMessage("§cVerwende /rank set <Name> <Gruppe> <1d>");
                                }
                            } else {
                                p.sendMessage(prefix + " §cDu hast nicht die benötigten Rechte dafür.");
                            }
                        } catch (Exception ex) {
                            // Reached for an unknown group name or for any other exception
                            // escaping the try block above; the reply lists all valid groups.
                            p.sendMessage(prefix + " §7Gruppe konnte nicht gefunden werden.");
                            String msg = null;
                            for (Group group : Group.values()) {
                                if (msg == null) {
                                    msg = "§a" + parse(group.name());
                                } else {
                                    msg = msg + "§7, §a" + parse(group.name());
                                }
                            }
                            p.sendMessage(prefix + " " + msg);
                        }
                    } else {
                        try {
                            // The group and the duration are both checked before any lookup, so
                            // bad input is reported without calling UUIDFetcher.
                            Group group = Group.valueOf(args[2].toUpperCase());
                            try {
                                // Duration: a number followed by a unit letter (w, d, h, m, s)

                                String duration = args[3];

                                String timeunit = duration.substring(duration.length() - 1);
                                String value = duration.substring(0, duration.length() - 1);

                                // In this branch a bad count is caught by the
                                // NumberFormatException handler further out, which sends the
                                // prefixed usage hint.
                                int i = Integer.valueOf(value);
                                long time;
                                String durationText;
                                if (timeunit.equalsIgnoreCase("d") || timeunit.equalsIgnoreCase("days") || timeunit.equalsIgnoreCase("day")) {
                                    time = 86400000L * i;
                                    durationText = i == 1 ? i + " Tag" : i + " Tage";
                                } else if (timeunit.equalsIgnoreCase("w") || timeunit.equalsIgnoreCase("week") || timeunit.equalsIgnoreCase("weeks")) {
                                    time = 604800000L * i;
                                    durationText = i == 1 ? i + " Woche" : i + " Wochen";
                                } else if (timeunit.equalsIgnoreCase("h") || timeunit.equalsIgnoreCase("hour") || timeunit.equalsIgnoreCase("hours")) {
                                    time = 3600000L * i;
                                    durationText = i == 1 ? i + " Stunde" : i + " Stunden";
                                } else if (timeunit.equalsIgnoreCase("m") || timeunit.equalsIgnoreCase("minute") || timeunit.equalsIgnoreCase("minutes")) {
                                    time = 60000L * i;
                                    durationText = i == 1 ? i + " Minute" : i + " Minuten";
                                } else if (timeunit.equalsIgnoreCase("s") || timeunit.equalsIgnoreCase("sec") || timeunit.equalsIgnoreCase("seconds")) {
                                    time = 1000L * i;
                                    durationText = i == 1 ? i + " Sekunde" : i + " Sekunden";
                                } else {
                                    p.sendMessage(prefix + " §7Verfügbare Zeiteinheiten§8: §ew §7(§cWochen§7)§8, §ed §7(§cTage§7)§8, §eh §7(§cStunden§7)§8, §em §7(§cMinuten§7) und §es §7(§cSekunden§7)");
                                    return;
                                }
                                // The lookup starts only after the duration is known to be valid;
                                // time and durationText are effectively final locals that the
                                // callbacks capture.
                                try {
                                    UUIDFetcher.getUUID(args[1], new Consumer<UUID>() {
                                        @Override
                                        public void accept(UUID uuid) {
                                            UUIDFetcher.getName(uuid, new Consumer<String>() {
                                                @Override
                                                public void accept(String name) {
                                                    if ((manager.isHigher(g, manager.getGroup(uuid)) && manager.isHigher(g, group)) || g.equals(Group.OWNER)) {
                                                        if (group.equals(Group.SPIELER)) {
                                                            removeGroup(uuid);
                                                            p.sendMessage(prefix + " §7Du hast die Rechte von §6" + name + " §7entfernt.");
                                                        } else {
                                                            // The expiry is based on the clock when the callback
                                                            // runs, not when the command was typed, so lookup
                                                            // delay shifts the expiry by that much.
                                                            setGroup(uuid, group, time + System.currentTimeMillis());
                                                            p.sendMessage(prefix + " §7Du hast §6" + name + " §7die Gruppe §c" + manager.getKurzel(group) + parse(group.name()) + " §7für §c" + durationText + " §7gesetzt.");
                                                            ProxyServer.getInstance().getPluginManager().callEvent(new PlayerRankEvent(uuid, group, p.getUniqueId()));
                                                        }
                                                    } else {
                                                        p.sendMessage(prefix + " §cDu hast nicht die benötigten Rechte dafür.");
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception ex) {
                                    p.sendMessage(prefix + " §cSpieler wurde nicht gefunden.");
                                }
                            } catch (NumberFormatException ex) {
                                p.sendMessage(prefix + " §cVerwende /rank set <Name> <Gruppe> <1d>");

                            }
                        } catch (Exception ex) {
                            p.sendMessage(prefix + " §7Gruppe konnte nicht gefunden werden.");
                            String msg = null;
                            for (Group group : Group.values()) {
                                if (msg == null) {
                                    msg = "§a" + parse(group.name());
                                } else {
                                    msg = msg + "§7, §a" + parse(group.name());
                                }
                            }
                            p.sendMessage(prefix + " " + msg);
                        }
                    }

                } else {
                    sendHelp(p);
                }
            }
        }
    }

    /**
     * Prints the plugin version from its description, followed by one usage line per subcommand.
     */
    private void sendHelp(ProxiedPlayer p) {
        p.sendMessage(
                prefix + " §7Rechte-System ist auf der Verison §e" + BungeeGroupManager.getGroupManager().getDescription().getVersion() + "§7.");
        p.sendMessage(" ");
        p.sendMessage("§cVerwende §6/rank set <Spieler> <Gruppe>");
        p.sendMessage("§cVerwende §6/rank remove <Spieler>");
        p.sendMessage("§cVerwende §6/rank user <Spieler>");
        p.sendMessage("§cVerwende §6/rank users");
        p.sendMessage("§cVerwende §6/rank groups");
        p.sendMessage(" ");
    }


    /**
     * Turns an enum constant name into a display form: the compound names listed in the chain get
     * fixed mixed-case spellings, and any other name has its first letter upper-cased and the rest
     * lower-cased, so OWNER becomes Owner.
     */
    private String parse(String s) {
        return s == "SRMODERATOR" ? "SrModerator" : s == "SRDEVELOPER" ? "SrDeveloper" : s == "SRBUILDER" ? "SrBuilder" : s == "PREMIUMPLUS" ? "PremiumPlus" : s == "TESTSUPPORTER" ? "TestSupporter" : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    /**
     * Permanent assignment for any UUID, online or not. It opens its own AsyncMySQL connection on
     * port 3306 using the credentials held by BungeeGroupManager, and closes that connection
     * before returning.
     */
    public void setGroup(UUID uuid, Group group) {
        AsyncMySQL async = new AsyncMySQL(BungeeGroupManager.getGroupManager(),
                BungeeGroupManager.getGroupManager().host, 3306,
                BungeeGroupManager.getGroupManager().user,
                BungeeGroupManager.getGroupManager().password,
                BungeeGroupManager.getGroupManager().database);
        // Read before the new group is stored, so the update event can carry both the previous and
        // the new group.
        Group old = BungeeGroupManager.getGroupManager().getGroup(uuid);
        // The database write comes first, then the in-memory cache is updated with the same group.
        async.setGroup(uuid, group);
        BungeeGroupManager.getGroupManager().playergroup.put(uuid, group);
        // -1L in zeit is the marker for a permanent rank that the user report prints as
        // "Dauerhaft"; it also overwrites any earlier expiry.
        BungeeGroupManager.getGroupManager().zeit.put(uuid, -1L);
        // The connection is opened per call and closed here, so nothing stays open between
        // commands.
        async.getMySQL().closeConnection();
        // Fired last, after the database and the cache both hold the new group.
        ProxyServer.getInstance().getPluginManager().callEvent(new PlayerRankUpdateEvent(uuid, old, group));
    }

    /**
     * Timed variant: time must be an absolute expiry in epoch milliseconds, as built in execute
     * from now plus the parsed length, not a length of time.
     */
    public void setGroup(UUID uuid, Group group, Long time) {
        AsyncMySQL async = new AsyncMySQL(BungeeGroupManager.getGroupManager(),
                BungeeGroupManager.getGroupManager().host, 3306,
                BungeeGroupManager.getGroupManager().user,
                BungeeGroupManager.getGroupManager().password,
                BungeeGroupManager.getGroupManager().database);
        Group old = BungeeGroupManager.getGroupManager().getGroup(uuid);
        async.setGroup(uuid, group, time);
        BungeeGroupManager.getGroupManager().playergroup.put(uuid, group);
        // Stores the same expiry that was passed to the database, which is what the user report
        // later counts down from.
        BungeeGroupManager.getGroupManager().zeit.put(uuid, time);
        async.getMySQL().closeConnection();
        ProxyServer.getInstance().getPluginManager().callEvent(new PlayerRankUpdateEvent(uuid, old, group));
    }

    /**
     * Clears a player's rank. The cache entries are removed before the database row here, the
     * reverse of the order setGroup uses.
     */
    public void removeGroup(UUID uuid) {
        AsyncMySQL async = new AsyncMySQL(BungeeGroupManager.getGroupManager(),
                BungeeGroupManager.getGroupManager().host, 3306,
                BungeeGroupManager.getGroupManager().user,
                BungeeGroupManager.getGroupManager().password,
                BungeeGroupManager.getGroupManager().database);
        // Captured before the cache entries are removed, so the event still names the group being
        // taken away.
        Group old = BungeeGroupManager.getGroupManager().getGroup(uuid);
        BungeeGroupManager.getGroupManager().playergroup.remove(uuid);
        BungeeGroupManager.getGroupManager().zeit.remove(uuid);
        async.removeGroup(uuid);
        async.getMySQL().closeConnection();
        // Reports SPIELER as the resulting group, since a player with no stored rank is treated as
        // SPIELER throughout this command.
        ProxyServer.getInstance().getPluginManager().callEvent(new PlayerRankRemoveEvent(uuid, old, Group.SPIELER));
    }

    /**
     * Sets the proxy display name to the manager's prefix followed by the plain name. Call it
     * after a rank change, so the prefix is read from the updated state.
     */
    public void setDisplayName(ProxiedPlayer p) {
        BungeeGroupManager manager = BungeeGroupManager.getGroupManager();
        p.setDisplayName(manager.getPrefix(p) + p.getName());
    }

    /**
     * Completes subcommands, online player names and group names. It returns a HashSet, so
     * suggestions carry no order and hold no duplicates.
     */
    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        Set<String> commands = new HashSet<>();
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer p = (ProxiedPlayer) sender;
            BungeeGroupManager manager = BungeeGroupManager.getGroupManager();
            Group gr = manager.getGroup(p.getUniqueId());
            // Same four-group gate as execute; every other sender gets an empty set.
            if (gr.equals(Group.OWNER) || gr.equals(Group.ADMIN) || gr.equals(Group.MANAGER) || gr.equals(Group.SRMODERATOR)) {
                if (args.length == 1) {
                    List<String> cmds = Arrays.asList("set", "remove", "user", "users", "groups");
                    // An empty first argument offers all five subcommands.
                    if (args[0].isEmpty()) {
                        for (String cmd : cmds) {
                            commands.add(cmd);
                        }
                        return commands;
                    }
                    String search = args[0];

                    for (String s : cmds) {
                        // Case-sensitive prefix match, so "Se" suggests nothing, even though
                        // execute itself accepts the subcommands in any case.
                        if (s.startsWith(search)) {
                            commands.add(s);
                        }
                    }
                    return commands;
                } else if (args.length == 2) {
                    // set, remove and user all complete the second word from the names of players
                    // connected to the proxy, matched by case-sensitive prefix; offline names are
                    // never suggested.
                    if (args[0].equalsIgnoreCase("set")) {
                        String search = args[1];
                        if (search.isEmpty()) {
                            for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                                commands.add(all.getName());
                            }
                            return commands;
                        }
                        for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                            if (all.getName().startsWith(search)) {
                                commands.add(all.getName());
                            }
                        }
                        return commands;
                    } else if (args[0].equalsIgnoreCase("remove")) {
                        String search = args[1];
                        if (search.isEmpty()) {
                            for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                                commands.add(all.getName());
                            }
                            return commands;
                        }
                        for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                            if (all.getName().startsWith(search)) {
                                commands.add(all.getName());
                            }
                        }
                        return commands;
                    } else if (args[0].equalsIgnoreCase("user")) {
                        String search = args[1];
                        if (search.isEmpty()) {
                            for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                                commands.add(all.getName());
                            }
                            return commands;
                        }
                        for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                            if (all.getName().startsWith(search)) {
                                commands.add(all.getName());
                            }
                        }
                        return commands;
                    }
                } else if (args.length == 3) {
                    // The third word is completed only for set, offering the parse form of each
                    // group.
                    if (args[0].equalsIgnoreCase("set")) {
                        String search = args[2];
                        if (search.isEmpty()) {
                            for (Group g : Group.values()) {
                                commands.add(parse(g.name()));
                            }

                            return commands;
                        }
                        for (Group g : Group.values()) {
                            // The typed text is upper-cased and compared with the enum constant
                            // name, so group matching ignores case, for example "ad" matches ADMIN
                            // and shows as "Admin".
                            if (g.name().startsWith(search.toUpperCase())) {
                                commands.add(parse(g.name()));
                            }
                        }
                        return commands;
                    }
                }
            }
        }
        // Reached for argument shapes that have no completion, and for senders that are not
        // players, returning the still empty set.
        return commands;
    }
}
