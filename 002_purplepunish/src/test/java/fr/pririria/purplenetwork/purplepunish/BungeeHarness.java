package fr.pririria.purplenetwork.purplepunish;

import standin.bungee.BungeeHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The plug-in started in the BungeeCord stand-in from the class path, driven by console lines. */
public final class BungeeHarness implements AutoCloseable {

    final BungeeHost host;
    final Path data;

    private BungeeHarness(Path dir) {
        this.host = new BungeeHost(dir);
        this.data = dir.resolve("plugins/PurplePunish");
    }

    /** Starts a host in {@code dir}; {@code edits} are pairs of config.yml text to replace. */
    static BungeeHarness start(Path dir, String... edits) throws Exception {
        BungeeHarness h = new BungeeHarness(dir);
        if (edits.length > 0) Files.writeString(Files.createDirectories(h.data).resolve("config.yml"), config(edits));
        h.host.loadPluginFromClasspath();
        h.host.start();
        return h;
    }

    /** The bundled config.yml with {@code edits}, pairs of text to replace, applied. */
    public static String config(String... edits) throws Exception {
        String text;
        try (InputStream in = BungeeHarness.class.getClassLoader().getResourceAsStream("config.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < edits.length; i += 2) text = text.replace(edits[i], edits[i + 1]);
        return text;
    }

    /** A fresh MariaDB database of this test run (null to drop it), and the config.yml edits pointing at it. */
    static String[] mariadb(String name, boolean create) throws Exception {
        String database = name + "_" + ProcessHandle.current().pid();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "root", "");
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + database);
            if (create) st.execute("CREATE DATABASE " + database);
        }
        return new String[] {"type: sqlite", "type: mariadb", "database: purplepunish", "database: " + database};
    }

    void in(String... lines) {
        for (String line : lines) host.input(line);
    }

    /** The first line since the last clear that contains {@code fragment}. */
    String await(String fragment) {
        String line = host.awaitOutput(fragment, 5000);
        assertNotNull(line, () -> "no line with '" + fragment + "' in:\n" + String.join("\n", host.output()));
        return line;
    }

    void absent(String fragment) {
        assertNull(host.awaitOutput(fragment, 700));
    }

    List<String> lines(String fragment) {
        return host.output().stream().filter(l -> l.contains(fragment)).toList();
    }

    @Override
    public void close() {
        host.stop();
    }
}
