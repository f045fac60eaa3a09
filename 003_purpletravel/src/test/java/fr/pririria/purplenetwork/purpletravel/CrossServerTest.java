package fr.pririria.purplenetwork.purpletravel;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.bukkit.Network;

/**
 * C16: two servers (lobby, survival) behind the stand-in proxy, sharing MariaDB
 * (127.0.0.1:3306, root), with each broker: Redis (127.0.0.1:6379) and plugin messages through
 * the proxy. Players move between them by requests, tp, tphere, rtp, homes and the global spawn.
 */
class CrossServerTest {

    @TempDir
    Path dir;

    /** Own database per run, so a run beside another one keeps its data. */
    private static final String DB = "travel_cross_" + ProcessHandle.current().pid();

    private Network network;

    private static String config(String server, String broker) {
        return "database:\n  type: MYSQL\n  mysql:\n    host: 127.0.0.1\n    port: 3306\n    database: " + DB + "\n"
                + "    username: root\n    password: ''\nteleport:\n  warmup_time: 0\n"
                + "cross_server:\n  enabled: true\n  server_name: " + server + "\n  broker: " + broker + "\n"
                + "  redis:\n    host: 127.0.0.1\n    port: 6379\n  global_spawn:\n    enabled: true\n"
                + (server.equals("lobby") ? "rtp:\n  cross_server: true\n  random_target_servers:\n    survival: [world]\n" : "");
    }

    /** Runs a directive and returns the first line since containing {@code fragment}. */
    private String run(String directive, String fragment) {
        network.clearOutput();
        network.input(directive);
        String line = network.awaitOutput(fragment, 10_000);
        assertNotNull(line, "no line with '" + fragment + "' after " + directive + " in " + network.output());
        return line;
    }

    /** Repeats a directive until its answer holds {@code fragment}, as news from the other server takes a moment. */
    private void until(String directive, String fragment) {
        for (int i = 0; i < 30; i++) {
            network.clearOutput();
            network.input(directive);
            if (network.awaitOutput(fragment, 500) != null) return;
        }
        throw new AssertionError("no line with '" + fragment + "' after " + directive + " in " + network.output());
    }

    @ParameterizedTest
    @ValueSource(strings = {"REDIS", "PLUGIN_MESSAGE"})
    void c16CrossServer(String broker) throws Exception {
        sql("CREATE DATABASE IF NOT EXISTS " + DB);
        network = new Network();
        for (String server : new String[] {"lobby", "survival"}) {
            Path data = Files.createDirectories(dir.resolve(server + "/plugins/PurpleTravel"));
            Files.writeString(data.resolve("config.yml"), config(server, broker));
            network.add(server, dir.resolve(server));
            network.loadPluginFromClasspath(server);
        }
        network.start();
        try {
            assertNotNull(network.awaitOutput("[survival] [log] [PurpleTravel] INFO PurpleTravel enabled.", 10_000));
            for (String directive : new String[] {"@lobby op Admin", "@survival op Admin", "@lobby join Admin",
                    "@lobby join Alice", "@survival join Bob", "@survival join Carol", "@survival join Dave"}) {
                network.input(directive);
            }
            // The servers tell each other their players: names of the other server are completed.
            until("@survival tab Dave /tpa A", "[survival] [Dave] [tab] Admin, Alice");
            until("@lobby tab Alice /tpahere ", "[lobby] [Alice] [tab] Admin, Alice, Bob, Carol, Dave");
            run("@survival chat Dave /warplist", "There is no warp.");
            run("@survival chat Dave /phomelist", "There is no public home.");

            // tpahere: Bob goes over to Alice; tpa: Alice goes over to Carol.
            network.input("@lobby move Alice 30 65 30");
            run("@lobby chat Alice /tpahere Bob", "[survival] [Bob] [PurpleTravel] Alice wants you to teleport");
            run("@survival chat Bob /tpaccept", "[lobby] [Bob] [teleported] world 30");
            network.input("@survival move Carol 40 65 40");
            run("@lobby chat Alice /tpa Carol", "[survival] [Carol] [PurpleTravel] Alice wants to teleport to you.");
            run("@survival chat Carol /tpaccept", "[survival] [Alice] [teleported] world 40");

            // tphere pulls Carol to the lobby; tp takes Alice to Admin there.
            network.input("@lobby move Admin 50 65 50");
            run("@lobby chat Admin /tphere Carol", "[lobby] [Carol] [teleported] world 50");
            network.input("@survival perm Alice purpletravel.command.tp true");
            run("@survival chat Alice /tp Admin", "[lobby] [Alice] [teleported] world 50");

            // The lobby sends rtp to survival, which finds the place.
            run("@lobby chat Bob /rtp", "[survival] [Bob] [teleported] world");

            // A warp and a public home made on the lobby are seen on survival and reached from it.
            run("@lobby chat Admin /setwarp hub", "Warp hub set.");
            until("@survival chat Dave /warplist", "[survival] [Dave] 1. hub");
            network.input("@lobby move Alice 60 65 60");
            run("@lobby chat Alice /sethome base", "Home base set.");
            network.input("@lobby wait 5");
            run("@lobby chat Alice /edithome base privacy public", "Home base is public.");
            until("@survival chat Dave /phomelist", "1. Alice.base");
            run("@survival chat Dave /phome Alice.base", "[lobby] [Dave] [teleported] world 60");

            // The global spawn set on the lobby brings Bob over from survival.
            run("@lobby chat Admin /setspawn", "Spawn set.");
            until("@survival chat Bob /spawn", "[survival] [Bob] [PurpleTravel] Sending you to lobby");
            assertNotNull(network.awaitOutput("[lobby] [Bob] [teleported] world 50", 10_000), network.output().toString());
        } finally {
            network.stop();
            sql("DROP DATABASE " + DB);
        }
    }

    private static void sql(String statement) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement s = connection.createStatement()) {
            s.execute(statement);
        }
    }
}
