/*
 * Each test starts its own server host on a fresh folder with ServerListener. It then changes rows
 * with Table.sql outside the plugin and waits for the events that appear once the plugin next
 * reads the table.
 */
package de.WELLEVEL.Group;

import static de.WELLEVEL.Group.Host.uuid;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The server plugin as the stand-in server loads it, on MariaDB; a reload every 3 seconds. */
public class ServerIT {

    private static Host start(File folder) throws Exception {
        Host server = new Host(folder, "standin.StandInServer", "-Dstandin.tick=5");
        server.until("Server ready");
        return server;
    }

    private static void sql(String statement, String name) throws Exception {
        Table.sql(statement, uuid(name).toString());
    }

    @Test
    public void firstStartWritesConfig() throws Exception {
        File folder = Host.folder("server-first", false, ServerListener.class, "plugin.yml");
        try (Host server = start(folder)) {
            // With no config, the first start writes the same default config.yml as the proxy
            // plugin.
            assertEquals("mysql:\n  host: localhost\n  user: root\n  database: test\n  password: password\n",
                    new String(Files.readAllBytes(new File(folder, "plugins/BungeeGroupManager/config.yml").toPath()), UTF_8));
        }
    }

    @Test
    public void reloadReportsEachChangeOnceAndTheApiAnswersFromIt() throws Exception {
        Table.reset("Anna ADMIN -1", "Ben PREMIUM -1", "Cem BUILDER -1", "Dora SUPPORTER -1");
        try (Host server = start(Host.folder("server", true, ServerListener.class, "plugin.yml"))) {
            // Gives the plugin time to read the seeded rows before they change.
            Thread.sleep(500);
            sql("UPDATE `BungeeGroupManager` SET `Group` = 'MODERATOR' WHERE `UUID` = ?", "Anna");
            sql("UPDATE `BungeeGroupManager` SET `Group` = 'PREMIUMPLUS' WHERE `UUID` = ?", "Ben");
            // Deleting Cem's row is reported twice, as an update to SPIELER and as a remove event.
            sql("DELETE FROM `BungeeGroupManager` WHERE `UUID` = ?", "Cem");
            String reload = server.until(
                    "PlayerRankUpdateEvent " + uuid("Anna") + " ADMIN -> MODERATOR | API: MODERATOR §cMod §8× §c§c high 9 team true of 12 above ADMIN false",
                    "PlayerRankUpdateEvent " + uuid("Ben") + " PREMIUM -> PREMIUMPLUS | API: PREMIUMPLUS",
                    "PlayerRankUpdateEvent " + uuid("Cem") + " BUILDER -> SPIELER | API: SPIELER §7§7 high 0 team false",
                    "PlayerRankRemoveEvent " + uuid("Cem") + " BUILDER -> SPIELER");
            // Dora's row is untouched so far, so no line may contain her UUID.
            assertFalse(reload, reload.contains(uuid("Dora").toString()));
            sql("UPDATE `BungeeGroupManager` SET `Group` = 'OWNER' WHERE `UUID` = ?", "Dora");
            // Dora's change is picked up by a later read of the table.
            String next = server.until("PlayerRankUpdateEvent " + uuid("Dora") + " SUPPORTER -> OWNER | API: OWNER §4Inhaber §8× §4§4 high 16 team true of 12 above ADMIN true");
            // Counting "Event " occurrences must give exactly 1, so the earlier changes are not
            // reported again.
            assertEquals(next, 1, next.split("Event ").length - 1);
        }
    }
}
