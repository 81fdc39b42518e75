/*
 * Shares one proxy host across all tests. It is started once in start, after the table is seeded,
 * and seven players are joined. Only restartKeepsTimedGroup starts a second host. Tests type
 * commands as a player through answer, then check the chat lines, the event lines ProxyListener
 * prints, and the stored row through Table. The proxy and the table stay shared between tests, so
 * each test that writes uses players whose rows it alone changes.
 */
package de.WELLEVEL.Group;

import static de.WELLEVEL.Group.Host.assertContains;
import static de.WELLEVEL.Group.Host.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ProfileService;

/** The proxy plugin as the stand-in proxy loads it, on MariaDB and the stand-in profile service. */
public class ProxyIT {

    /**
     * These names are the ones the profile service knows. A name outside the list, such as Zed in
     * setOfflinePlayer, gets the not-found reply.
     */
    private static final String[] KNOWN = {"Owner", "Srmod", "Srmod2", "Alice", "Bob", "Carl", "Dave", "Erin", "Fred", "Exp", "Supp", "Adm", "Tess", "Timed"};
    /**
     * This JVM option points the UUID fetcher of each started host at the local profile service.
     */
    private static String profileService;
    private static Host proxy;

    @BeforeClass
    public static void start() throws Exception {
        File profiles = new File("target/profiles.txt");
        StringBuilder lines = new StringBuilder();
        for (String name : KNOWN) {
            // One "NAME UUID" line per known name, using the same name-based UUID as Host.uuid.
            lines.append(name).append(' ').append(uuid(name)).append('\n');
        }
        Files.write(profiles.toPath(), lines.toString().getBytes());
        int port;
        // Port 0 lets the system pick a free port, which the socket reports before it is closed
        // again for ProfileService to use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ProfileService.main(new String[]{String.valueOf(port), profiles.getPath()});
        profileService = "-Duuidfetcher.url=http://localhost:" + port;
        // Exp's PREMIUM expired a second before start, so expiredGroupIsDroppedOnConnect can see
        // it dropped on join; all other seeded rows use -1. Bob, Carl, Erin, Fred and Timed start
        // with no row.
        Table.reset("Owner OWNER -1", "Srmod SRMODERATOR -1", "Srmod2 SRMODERATOR -1", "Supp SUPPORTER -1", "Adm ADMIN -1",
                "Tess TESTSUPPORTER -1", "Dave BUILDER -1", "Exp PREMIUM " + (System.currentTimeMillis() - 1000));
        proxy = start("proxy");
        // These players stay connected for every test. Bob, Carl, Fred and Timed are never joined,
        // so the tests reach them as offline players.
        for (String name : new String[]{"Owner", "Srmod", "Alice", "Dave", "Erin", "Supp", "Adm"}) {
            proxy.type("join " + name + " " + uuid(name));
        }
    }

    private static Host start(String folder) throws Exception {
        // Each host gets its own folder with a config for the test database and ProxyListener
        // beside the plugin. start returns once the host prints Proxy ready.
        Host host = new Host(Host.folder(folder, true, ProxyListener.class, "bungee.yml"), "standin.StandInProxy", profileService);
        host.until("Proxy ready");
        return host;
    }

    @AfterClass
    public static void stop() throws Exception {
        proxy.close();
    }

    @Test
    public void groupsInTheirColours() throws Exception {
        assertContains(proxy.answer("cmd Owner rank groups"), "Owner> §8┃ §eSystem §7» §7Gruppen§8:",
                "§4§lOwner§7, §dHoster§7, §4Manager§7, §4Admin§7, §eSrDeveloper§7, §cSrModerator", "§bPremiumPlus§7, §6Premium§7, §7Spieler");
    }

    @Test
    public void setOnlinePlayer() throws Exception {
        // Alice is online, so she gets her own message. The update event shows her old group
        // SPIELER, and the listener's API line reports ADMIN as a team group.
        assertContains(proxy.answer("cmd Owner rank set Alice admin"), "Owner> §8┃ §eSystem §7» §7Du hast §6Alice §7die Gruppe §c§4Admin §7gesetzt.",
                "Alice> §8┃ §eSystem §7» §7Du bist nun §4Admin§7.", "PlayerRankUpdateEvent " + uuid("Alice") + " SPIELER -> ADMIN",
                "PlayerRankEvent " + uuid("Alice") + " ADMIN by " + uuid("Owner") + " | API: ADMIN §4Administrator §8× §4§4 high 13 team true of 12 above ADMIN false",
                "Alice " + uuid("Alice") + " §4Administrator §8× §4Alice");
        // The stored Team flag is 1 because ADMIN counts as a team group.
        assertEquals("ADMIN -1 1", Table.row("Alice"));
    }

    @Test
    public void setOfflinePlayer() throws Exception {
        assertContains(proxy.answer("cmd Owner rank set Bob premium"), "Owner> §8┃ §eSystem §7» §7Du hast §6Bob §7die Gruppe §c§6Premium §7gesetzt.",
                "PlayerRankEvent " + uuid("Bob") + " PREMIUM by " + uuid("Owner"));
        // Bob is offline, yet his row is written with no expiry and Team 0.
        assertEquals("PREMIUM -1 0", Table.row("Bob"));
        // Setting the default group SPIELER deletes the row instead of storing it, as the remove
        // event and the null row show.
        assertContains(proxy.answer("cmd Owner rank set Bob spieler"), "Bob §7entfernt.", "PlayerRankRemoveEvent " + uuid("Bob") + " PREMIUM -> SPIELER");
        assertNull(Table.row("Bob"));
        assertContains(proxy.answer("cmd Owner rank set Zed admin"), "Owner> §8┃ §eSystem §7» §cSpieler wurde nicht gefunden.");
    }

    @Test
    public void refusesUnknownGroupsEqualRanksHigherGroupsAndOtherGroups() throws Exception {
        assertContains(proxy.answer("cmd Owner rank set Alice king"), "§7Gruppe konnte nicht gefunden werden.", "§aOwner§7, §aHoster§7, ");
        // An equal rank is refused, and Srmod2's row stays as seeded.
        assertContains(proxy.answer("cmd Srmod rank set Srmod2 supporter"), "Srmod> §8┃ §eSystem §7» §cDu hast nicht die benötigten Rechte dafür.");
        assertEquals("SRMODERATOR -1 0", Table.row("Srmod2"));
        // A group above the executor's own is refused too, so Erin still has no row.
        assertContains(proxy.answer("cmd Srmod rank set Erin admin"), "Srmod> §8┃ §eSystem §7» §cDu hast nicht die benötigten Rechte dafür.");
        assertNull(Table.row("Erin"));
        // Supp's rank groups gets no reply addressed to Supp at all.
        assertFalse(proxy.answer("cmd Supp rank groups").contains("Supp>"));
    }

    @Test
    public void timedGroup() throws Exception {
        assertContains(proxy.answer("cmd Owner rank set Carl builder 2d"), "§7Du hast §6Carl §7die Gruppe §c§3Builder §7für §c2 Tage §7gesetzt.");
        // Zeit holds an absolute time in milliseconds, about now plus 2 × 86,400,000 = 172,800,000
        // ms. The check allows 60 seconds of slack for the round trip.
        assertEquals(System.currentTimeMillis() + 2 * 86400000L, Long.parseLong(Table.row("Carl").split(" ")[1]), 60000);
        // The remaining time just under two days is shown as 1 day and 23 hours, so smaller units
        // are cut off.
        assertContains(proxy.answer("cmd Owner rank user Carl"), "§7Spieler §8× §eCarl", "§7Zeit §8× §eTemporär §7(§c1 Tag und 23 Stunden§7)");
        // An unknown unit letter gets the list of units, while a non-numeric amount gets the usage
        // line.
        assertContains(proxy.answer("cmd Owner rank set Carl builder 2x"), "§7Verfügbare Zeiteinheiten§8: §ew §7(§cWochen§7)");
        assertContains(proxy.answer("cmd Owner rank set Carl builder xd"), "§cVerwende /rank set <Name> <Gruppe> <1d>");
    }

    @Test
    public void permanentGroupOutlastsAnEarlierTimedOne() throws Exception {
        // Both sets write Dave's row. After the 1-second group would have expired, rejoining must
        // still show Moderator with Dauerhaft, because the later permanent set replaced the expiry
        // with -1.
        proxy.answer("cmd Owner rank set Dave moderator 1s");
        proxy.answer("cmd Owner rank set Dave moderator");
        Thread.sleep(1500);
        proxy.answer("join Dave " + uuid("Dave"));
        assertContains(proxy.answer("cmd Owner rank user Dave"), "§7Team §8× §e§aJa", "§7Zeit §8× §eDauerhaft", "§7Gruppe §8× §eModerator",
                "§7Prefix §8× §e§cMod §8× §cDave");
    }

    @Test
    public void removeOnlineAndOffline() throws Exception {
        proxy.answer("cmd Owner rank set Erin supporter");
        // Erin is online when removed, and the remove event gives SPIELER as her new group.
        assertContains(proxy.answer("cmd Owner rank remove Erin"), "§7Du hast die Rechte von §6Erin §7entfernt.",
                "PlayerRankRemoveEvent " + uuid("Erin") + " SUPPORTER -> SPIELER", "Erin " + uuid("Erin") + " §7Erin");
        // Fred is offline, and his row goes just the same.
        proxy.answer("cmd Owner rank set Fred premium");
        assertContains(proxy.answer("cmd Owner rank remove Fred"), "§7Du hast die Rechte von §6Fred §7entfernt.");
        assertNull(Table.row("Erin"));
        assertNull(Table.row("Fred"));
    }

    @Test
    public void usersOfTeamGroups() throws Exception {
        proxy.type("cmd Owner rank users");
        // The listing is read up to Tess's line with until instead of answer. Tess and Srmod2
        // never join, so offline team members are listed too.
        String users = proxy.until("§9Test-Supp §8× §9Tess");
        assertContains(users, "Owner> §8┃ §eSystem §7» §4Inhaber §8× §4Owner", "§cSr.Mod §8× §cSrmod2", "§9Supp §8× §9Supp");
        // Exp holds PREMIUM, not a team group, so the name must not appear.
        assertFalse(users.contains("Exp"));
    }

    @Test
    public void helpWithVersion() throws Exception {
        // The bare command and an unknown subcommand both answer with the help text and its
        // version line.
        assertContains(proxy.answer("cmd Owner rank"), "§7Rechte-System ist auf der Verison §e1.0§7.", "§cVerwende §6/rank users");
        assertContains(proxy.answer("cmd Owner rank foo"), "§7Rechte-System ist auf der Verison §e1.0§7.");
    }

    @Test
    public void tabCompletion() throws Exception {
        assertContains(proxy.answer("tab Owner rank us"), "Owner tab: [user, users]");
        assertContains(proxy.answer("tab Owner rank remove Al"), "Owner tab: [Alice]");
        // Group completion ignores case and offers each display name that starts with the typed
        // text.
        assertContains(proxy.answer("tab Owner rank set Alice PREMIUM"), "Owner tab: [Premium, PremiumPlus]");
    }

    @Test
    public void expiredGroupIsDroppedOnConnect() throws Exception {
        // Joining makes the plugin announce SPIELER with a null executor, then the time-remove
        // event. The row is then gone from the table.
        proxy.type("join Exp " + uuid("Exp"));
        assertContains(proxy.until("PlayerRankTimeRemoveEvent"), "PlayerRankEvent " + uuid("Exp") + " SPIELER by null",
                "PlayerRankTimeRemoveEvent " + uuid("Exp") + " PREMIUM -> SPIELER | API: SPIELER");
        assertNull(Table.row("Exp"));
    }

    @Test
    public void permissions() throws Exception {
        // ADMIN holds the proxy's server command permission and SUPPORTER does not.
        assertContains(proxy.answer("perm Adm bungeecord.command.server"), "Adm perm bungeecord.command.server: true");
        assertContains(proxy.answer("perm Supp bungeecord.command.server"), "Supp perm bungeecord.command.server: false");
    }

    @Test
    public void restartKeepsTimedGroup() throws Exception {
        proxy.answer("cmd Owner rank set Timed premium 1h");
        // The second host has its own folder but shares the table, so it must load Timed's expiry
        // from the database.
        try (Host second = start("proxy2")) {
            second.type("join Owner " + uuid("Owner"));
            // The expected text is a little under an hour, since seconds pass while the second
            // host starts.
            assertContains(second.answer("cmd Owner rank user Timed"), "§7Zeit §8× §eTemporär §7(§c59 Minuten und 5", "§7Gruppe §8× §ePremium");
        }
    }
}
