/*
 * Runs every statement on the one connection opened in the constructor, always through prepare,
 * which binds the given values as parameters in order. Writes go through update, and the two
 * column reads share read, which builds a map keyed by UUID from the whole table. If the connect
 * fails, connection stays null. From then on prepare turns each call into an SQLException, which
 * update and read catch.
 */
package de.WELLEVEL.Group.MySQL;

import de.WELLEVEL.Group.Group.Group;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * The JDBC connection to the MySQL/MariaDB database of config.yml, shared by the proxy and the
 * server plugin. SQL errors are printed, not thrown; a read that fails answers an empty map.
 */
public class MySQL {

    private Connection connection;

    public MySQL(String host, int port, String user, String password, String database) {
        try {
            connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
        } catch (SQLException e) {
            error(e);
        }
    }

    public void update(String statement, Object... values) {
        try (PreparedStatement ps = prepare(statement, values)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            error(e);
        }
    }

    public Map<UUID, Group> getUsers() {
        return read("Group", Group::valueOf);
    }

    /**
     * Expiry of every stored group in epoch milliseconds, -1 for a group that never expires.
     */
    public Map<UUID, Long> getZeit() {
        return read("Zeit", Long::valueOf);
    }

    /**
     * REPLACE overwrites the row with the same UUID (the primary key in Table's schema) instead of
     * adding a second one. Every value is bound as a string, e.g. zeit -1 and team true become
     * "-1" and "1".
     */
    public void setGroup(UUID uuid, Group group, long zeit, boolean team) {
        update("REPLACE INTO `BungeeGroupManager` (`UUID`, `Group`, `Zeit`, `Team`) VALUES (?, ?, ?, ?)",
                uuid.toString(), group.name(), String.valueOf(zeit), team ? "1" : "0");
    }

    public void removeGroup(UUID uuid) {
        update("DELETE FROM `BungeeGroupManager` WHERE `UUID` = ?", uuid.toString());
    }

    public void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            error(e);
        }
    }

    private <T> Map<UUID, T> read(String column, Function<String, T> parse) {
        Map<UUID, T> rows = new HashMap<>();
        // Only the column name is concatenated into the SQL, and the sole callers pass Group or
        // Zeit. The statement and the result set close even when a row throws.
        try (PreparedStatement ps = prepare("SELECT `UUID`, `" + column + "` FROM `BungeeGroupManager`"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // A UUID, group name or number that does not parse throws an unchecked exception,
                // which the SQLException catch does not stop. A repeated UUID would keep its last
                // value.
                rows.put(UUID.fromString(rs.getString(1)), parse.apply(rs.getString(2)));
            }
        } catch (SQLException e) {
            error(e);
        }
        return rows;
    }

    private PreparedStatement prepare(String statement, Object... values) throws SQLException {
        // Checked here so that a failed connect surfaces as an SQLException, which update and read
        // already catch, instead of a NullPointerException.
        if (connection == null) {
            throw new SQLException("no connection to the database");
        }
        PreparedStatement ps = connection.prepareStatement(statement);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are 1-based, so values[0] binds to the first ?.
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    private void error(SQLException e) {
        System.out.println("[BungeeGroupManager] SQL error: " + e.getMessage());
    }
}
