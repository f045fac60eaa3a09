/*
 * Checks that homes, warps and a logged-out player's position survive a restart when stored
 * through the MySQL setting on a local database. The first session writes an explicit config and
 * sets the data. The second passes no config, so it reuses the config.yml left in the same temp
 * directory and reads everything back.
 */
package fr.pririria.purplenetwork.purpletravel;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The homes, offline-position and admin jobs on MariaDB (127.0.0.1:3306, root, no password).
 */
class MariaDbTest {

    private static final String CONFIG = "database:\n  type: MYSQL\n  mysql:\n    host: 127.0.0.1\n"
            + "    port: 3306\n    database: travel_test\n    username: root\n    password: ''\n"
            + "teleport:\n  warmup_time: 0\n";

    @TempDir
    Path dir;

    @Test
    void homesAndPositionsOnMariaDb() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement statement = connection.createStatement()) {
            // Recreating the database gives each run an empty schema, so rows from an earlier run
            // cannot satisfy the later checks.
            statement.execute("DROP DATABASE IF EXISTS travel_test");
            statement.execute("CREATE DATABASE travel_test");
        }
        try (TravelServer s = new TravelServer(dir, CONFIG)) {
            s.host.output().stream().filter(l -> l.contains("Connected to MySQL")).findFirst().orElseThrow();
            s.join("Admin", "Alice");
            s.host.input("op Admin");
            // The x of 21 is what the second session's expected "world 21" lines look for, in both
            // the offline position and the home.
            s.host.input("move Alice 21 0 21");
            s.run("chat Alice /sethome base", "Home base set.");
            s.run("chat Admin /setwarp hub", "Warp hub set.");
            // Alice leaves while the first server still runs, and ten ticks pass before close so
            // her offline position can be written.
            s.host.input("quit Alice");
            s.host.input("wait 10");
        }
        try (TravelServer s = new TravelServer(dir, null)) {
            s.join("Admin", "Alice");
            s.host.input("op Admin");
            s.run("chat Admin /tpoffline Alice", "[Admin] [teleported] world 21");
            s.run("chat Alice /warp hub", "[Alice] [teleported] world");
            s.run("chat Alice /home base", "[Alice] [teleported] world 21");
            s.run("chat Admin /purpletravel status", "Database: MySQL");
        }
    }
}
