package fr.pririria.purplenetwork.purpletravel;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.bukkit.BukkitHost;

/**
 * Test helper: PurpleTravel loaded from the class path into the Bukkit stand-in host, driven by
 * console directives as players and staff would.
 */
final class TravelServer implements AutoCloseable {

    private static final Pattern CLICK = Pattern.compile("\\{click run_command (/[^}]*)}");

    final BukkitHost host;
    final Path dataFolder;

    /** Starts a server whose config.yml holds {@code config}; missing keys come from the bundled file. */
    TravelServer(Path workDir, String config) throws Exception {
        dataFolder = workDir.resolve("plugins/PurpleTravel");
        Files.createDirectories(dataFolder);
        if (config != null) Files.writeString(dataFolder.resolve("config.yml"), config);
        host = new BukkitHost(workDir);
        host.loadPluginFromClasspath();
        host.start();
        expect("PurpleTravel enabled.");
        host.clearOutput();
    }

    /**
     * Runs a directive and returns the first line since containing {@code fragment}, then lets two
     * ticks pass, as a player would before typing again (caches refresh in the background).
     */
    String run(String directive, String fragment) {
        host.clearOutput();
        host.input(directive);
        String line = expect(fragment);
        host.input("wait 2");
        return line;
    }

    String expect(String fragment) {
        String line = host.awaitOutput(fragment, 10_000);
        assertNotNull(line, "no line with '" + fragment + "' in " + host.output());
        return line;
    }

    /** Joins players and waits until their data is loaded. */
    void join(String... names) {
        for (String name : names) host.input("join " + name);
        host.input("wait 10");
    }

    /** Clicks the chat button of {@code line} whose command starts with {@code prefix}, as {@code player}. */
    String click(String player, String line, String prefix, String fragment) {
        Matcher matcher = CLICK.matcher(line);
        while (matcher.find()) {
            if (matcher.group(1).startsWith(prefix)) return run("chat " + player + " " + matcher.group(1), fragment);
        }
        throw new AssertionError("no button " + prefix + " in " + line);
    }

    @Override
    public void close() {
        host.stop();
    }
}
