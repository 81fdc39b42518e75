/*
 * Takes one proxy folder through three starts in order: with no config, after config.yml is
 * rewritten for the test database, and after a row is inserted by hand while no proxy runs.
 */
package de.WELLEVEL.Group;

import static de.WELLEVEL.Group.Host.assertContains;
import static de.WELLEVEL.Group.Host.uuid;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ProxyStartIT {

    @Test
    public void firstStartWritesAndUsesConfigLaterStartCreatesTableAndLoadsGroups() throws Exception {
        // The table is dropped and not recreated, so the second start has to create it.
        Table.reset();
        File folder = Host.folder("first", false, ProxyListener.class, "bungee.yml");
        try (Host proxy = new Host(folder, "standin.StandInProxy")) {
            // The default config names user root, which the database refuses, yet the proxy still
            // reaches Proxy ready.
            assertContains(proxy.until("Proxy ready"), "Access denied for user 'root'@'localhost'");
        }
        File config = new File(folder, "plugins/BungeeGroupManager/config.yml");
        // The first start has written the default config with root as user, test as database and
        // password as password.
        assertEquals("mysql:\n  host: localhost\n  user: root\n  database: test\n  password: password\n", new String(Files.readAllBytes(config.toPath()), UTF_8));
        Files.write(config.toPath(), Host.CONFIG.getBytes(UTF_8));
        try (Host proxy = new Host(folder, "standin.StandInProxy")) {
            proxy.until("Proxy ready");
        }
        // The row is inserted while no proxy runs, so the third start must read it from the table.
        Table.sql("INSERT INTO `BungeeGroupManager` VALUES (?, 'OWNER', '-1', '1')", uuid("Owner").toString());
        try (Host proxy = new Host(folder, "standin.StandInProxy")) {
            proxy.until("Proxy ready");
            proxy.type("join Owner " + uuid("Owner"));
            assertContains(proxy.answer("cmd Owner rank"), "Owner> §8┃ §eSystem §7» §7Rechte-System ist auf der Verison §e1.0§7.");
        }
    }
}
