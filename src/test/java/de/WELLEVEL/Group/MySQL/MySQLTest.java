package de.WELLEVEL.Group.MySQL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.WELLEVEL.Group.Group.Group;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/** On the MariaDB database that .ci/run creates. */
public class MySQLTest {

    @Test
    public void keepsOneRowPerPlayer() {
        MySQL mysql = new MySQL("localhost", 3306, "bgm", "bgm", "bgm_test");
        mysql.update("CREATE TABLE IF NOT EXISTS `BungeeGroupManager` (`UUID` VARCHAR(50) NOT NULL,`Group` VARCHAR(50) NOT NULL DEFAULT 'SPIELER',`Zeit` VARCHAR(50) NOT NULL, `Team` VARCHAR(1) NOT NULL,PRIMARY KEY (`UUID`))");
        mysql.update("DELETE FROM `BungeeGroupManager`");
        UUID admin = UUID.randomUUID(), premium = UUID.randomUUID(), removed = UUID.randomUUID();
        mysql.setGroup(admin, Group.PREMIUM, 42L, false);
        mysql.setGroup(admin, Group.ADMIN, -1L, true);
        mysql.setGroup(premium, Group.PREMIUM, 1893456000000L, false);
        mysql.setGroup(removed, Group.BUILDER, -1L, true);
        mysql.removeGroup(removed);

        Map<UUID, Group> groups = new HashMap<>();
        groups.put(admin, Group.ADMIN);
        groups.put(premium, Group.PREMIUM);
        assertEquals(groups, mysql.getUsers());
        mysql.closeConnection();
    }

    @Test
    public void withoutDatabaseAnswersNoGroups() {
        assertTrue(new MySQL("localhost", 3306, "bgm", "wrong", "bgm_test").getUsers().isEmpty());
    }
}
