/*
 * Fills a database with tables in the HuskHomes layout, runs the two-step import command, then
 * checks that homes, warps, bought slots and cooldowns work for a player who joins afterwards. The
 * same fill and checks run against a SQLite file found with no import config, and against a
 * MariaDB database named in the import section. A second import at the end shows what is counted
 * again.
 */
package fr.pririria.purplenetwork.purpletravel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@code /purpletravel import huskhomes [confirm]} from a HuskHomes database, SQLite and MariaDB
 * (127.0.0.1:3306, root, no password), holding the tables and columns the importer reads.
 */
class ImportTest {

    /**
     * Built the way offline-mode servers derive a UUID from a player name, so imported rows keyed
     * by it belong to the Alice who joins later.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes()).toString();

    @TempDir
    Path dir;

    /** One user with a home (sanitised name), last position and back cooldown; one warp; a home of an unknown owner. */
    private static void fill(Connection connection) throws Exception {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE huskhomes_position_data (id INTEGER PRIMARY KEY, x DOUBLE, y DOUBLE, z DOUBLE,"
                    + " yaw FLOAT, pitch FLOAT, world_name VARCHAR(64), world_uuid VARCHAR(36), server_name VARCHAR(64))");
            st.execute("CREATE TABLE huskhomes_saved_positions (id INTEGER PRIMARY KEY, position_id INTEGER,"
                    + " name VARCHAR(64), description VARCHAR(255), timestamp DATETIME)");
            st.execute("CREATE TABLE huskhomes_users (uuid VARCHAR(36) PRIMARY KEY, username VARCHAR(16), last_position INTEGER,"
                    + " offline_position INTEGER, respawn_position INTEGER, home_slots INTEGER, ignoring_requests BOOLEAN)");
            st.execute("CREATE TABLE huskhomes_homes (uuid VARCHAR(36), saved_position_id INTEGER, owner_uuid VARCHAR(36), public BOOLEAN)");
            st.execute("CREATE TABLE huskhomes_warps (uuid VARCHAR(36), saved_position_id INTEGER)");
            st.execute("CREATE TABLE huskhomes_user_cooldowns (player_uuid VARCHAR(36), type VARCHAR(32), end_timestamp DATETIME)");
            // Position 1 backs the home, 2 the warp, whose world_uuid is not a UUID yet still
            // imports, and 3 the user's last position.
            st.execute("INSERT INTO huskhomes_position_data VALUES (1, 30, 64, 30, 0, 0, 'world', NULL, 'server'),"
                    + " (2, -50, 64, 12, 90, 0, 'world', 'not-a-uuid', 'server'), (3, 7, 64, 7, 0, 0, 'world', NULL, 'server')");
            // 'My Home!' must come out as My_Home_, the name /home uses below.
            st.execute("INSERT INTO huskhomes_saved_positions VALUES (1, 1, 'My Home!', 'by the lake', '2024-01-02 03:04:05'),"
                    + " (2, 2, 'market', '', '2024-01-02 03:04:05'), (3, 3, 'other', NULL, NULL)");
        }
        insert(connection, "INSERT INTO huskhomes_users VALUES (?, 'Alice', 3, NULL, NULL, 2, 0)", ALICE);
        // Home 1 is public and owned by the user; home 3 is private and owned by a random UUID
        // with no user row, and is not counted.
        insert(connection, "INSERT INTO huskhomes_homes VALUES (?, 1, ?, 1), (?, 3, ?, 0)",
                UUID.randomUUID().toString(), ALICE, UUID.randomUUID().toString(), UUID.randomUUID().toString());
        insert(connection, "INSERT INTO huskhomes_warps VALUES (?, 2)", UUID.randomUUID().toString());
        // The back cooldown ends far in the future and the rtp one has already ended, so one
        // cooldown is counted.
        insert(connection, "INSERT INTO huskhomes_user_cooldowns VALUES (?, 'back', '2099-01-01 00:00:00'),"
                + " (?, 'rtp', '2001-01-01 00:00:00')", ALICE, ALICE);
    }

    private static void insert(Connection connection, String sql, String... values) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setString(i + 1, values[i]);
            statement.executeUpdate();
        }
    }

    private void importAndUse(String config) throws Exception {
        try (TravelServer s = new TravelServer(dir, "teleport:\n  warmup_time: 0\n" + config)) {
            // Without confirm the command only offers a clickable confirm.
            s.run("purpletravel import huskhomes", "{click run_command /purpletravel import huskhomes confirm}");
            s.run("purpletravel import huskhomes confirm", "Import started...");
            s.expect("Imported 1 users, 1 homes, 1 warps and 1 cooldowns");
            s.join("Alice");
            s.run("chat Alice /home My_Home_", "[Alice] [teleported] world 30");
            s.run("chat Alice /warp market", "[Alice] [teleported] world -50");
            s.run("chat Alice /phome Alice.My_Home_", "[Alice] [teleported] world 30");
            // home_slots 2 of the users row shows as two bought slots.
            s.run("papi Alice %purpletravel_home_slots%", "[papi] 2");
            // The imported back cooldown is still running.
            s.run("chat Alice /back", "Please wait");
            // A second run imports no user, home or warp again, yet counts the unexpired cooldown
            // once more.
            s.run("purpletravel import huskhomes confirm", "Imported 0 users, 0 homes, 0 warps and 1 cooldowns");
        }
    }

    @Test
    void c15ImportFromSqlite() throws Exception {
        Path file = dir.resolve("plugins/HuskHomes/HuskHomesData.db");
        Files.createDirectories(file.getParent());
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            fill(connection);
        }
        importAndUse("");
    }

    @Test
    void c15ImportFromMariaDb() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement statement = connection.createStatement()) {
            // Dropped and recreated so rows of an earlier run do not change the counts.
            statement.execute("DROP DATABASE IF EXISTS huskhomes_import_test");
            statement.execute("CREATE DATABASE huskhomes_import_test");
            // Makes fill create its tables inside the new database.
            connection.setCatalog("huskhomes_import_test");
            fill(connection);
        }
        // Names only host and database; the other connection settings are left to the plug-in.
        importAndUse("import:\n  huskhomes:\n    type: MYSQL\n    mysql:\n      host: 127.0.0.1\n"
                + "      database: huskhomes_import_test\n");
    }
}
