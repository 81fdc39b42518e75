/*
 * Opens a fresh connection per call, so tests can seed or read the table while a host keeps its
 * own connection. reset seeds the table, sql runs any statement and row reads one player back,
 * each keyed by Host.uuid of the name.
 */
package de.WELLEVEL.Group;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The table BungeeGroupManager in the database that .ci/run creates. */
public class Table {

    /** Drops the table; given rows ("NAME GROUP ZEIT"), creates it holding them. */
    public static void reset(String... rows) throws SQLException {
        sql("DROP TABLE IF EXISTS `BungeeGroupManager`");
        // With no rows the table stays dropped, which ProxyStartIT uses to make the plugin create
        // it.
        if (rows.length > 0) {
            sql("CREATE TABLE `BungeeGroupManager` (`UUID` VARCHAR(50) NOT NULL, `Group` VARCHAR(50) NOT NULL, `Zeit` VARCHAR(50) NOT NULL, `Team` VARCHAR(1) NOT NULL, PRIMARY KEY (`UUID`))");
        }
        for (String row : rows) {
            String[] fields = row.split(" ");
            // Every seeded row gets Team 0 whatever its group, e.g. "Anna ADMIN -1" becomes Anna's
            // UUID, ADMIN, -1, 0.
            sql("INSERT INTO `BungeeGroupManager` VALUES (?, ?, ?, '0')", Host.uuid(fields[0]).toString(), fields[1], fields[2]);
        }
    }

    public static void sql(String statement, Object... values) throws SQLException {
        try (Connection connection = connect(); PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** "GROUP ZEIT TEAM" of the player's row, or null without one. */
    public static String row(String name) throws SQLException {
        try (Connection connection = connect(); PreparedStatement ps = connection.prepareStatement("SELECT `Group`, `Zeit`, `Team` FROM `BungeeGroupManager` WHERE `UUID` = ?")) {
            ps.setString(1, Host.uuid(name).toString());
            ResultSet rs = ps.executeQuery();
            // UUID is the primary key in reset's schema, so at most one row can match.
            return rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) : null;
        }
    }

    private static Connection connect() throws SQLException {
        // Same database and user as Host.CONFIG, so tests read what the plugin writes.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/bgm_test", "bgm", "bgm");
    }
}
