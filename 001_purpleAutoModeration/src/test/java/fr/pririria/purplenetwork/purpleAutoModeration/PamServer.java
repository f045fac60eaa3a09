package fr.pririria.purplenetwork.purpleAutoModeration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.bukkit.BukkitHost;
import standin.http.HttpStandIn;

/** The plug-in in the Bukkit stand-in, its OpenAI endpoint and webhook pointed at the HTTP stand-in. */
final class PamServer implements AutoCloseable {

    static final String DATA = "plugins/PurpleAutoModeration/";

    final Path dir;
    final HttpStandIn http;
    BukkitHost host;
    private int mark;

    /** @param words the HTTP stand-in's word list, {@code word=category[:score]} */
    PamServer(Path dir, String... words) throws Exception {
        this.dir = dir;
        this.http = new HttpStandIn(0, List.of(words));
    }

    /** Writes the bundled config.yml, pointed at the HTTP stand-in, anti-spam off, then the given path/value pairs. */
    PamServer config(Object... pairs) throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        try (Reader r = new InputStreamReader(PamServer.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
            c.load(r);
        }
        c.set("openai.endpoint", http.url(HttpStandIn.MODERATION_PATH));
        c.set("openai.api-key", "test-key");
        c.set("action-settings.webhook.url", http.url("/webhook"));
        c.set("anti-spam.enabled", false);
        for (int i = 0; i < pairs.length; i += 2) {
            c.set((String) pairs[i], pairs[i + 1]);
        }
        File file = file("config.yml");
        file.getParentFile().mkdirs();
        c.save(file);
        return this;
    }

    File file(String name) {
        return dir.resolve(DATA + name).toFile();
    }

    PamServer start(String... lines) {
        host = new BukkitHost(dir);
        host.loadPluginFromClasspath();
        host.start();
        for (String line : lines) in(line);
        return this;
    }

    /** One console line; later awaits only look at the output from here on. */
    PamServer in(String line) {
        mark = host.output().size();
        host.input(line);
        return this;
    }

    /** The first output line since the last input that contains every fragment, waiting up to 5 s. */
    String await(String... fragments) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            String line = find(fragments);
            if (line != null) return line;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        assertNotNull(null, "no line with " + List.of(fragments) + " in:\n" + String.join("\n", since()));
        return null;
    }

    /** Asserts that, 300 ms after the last input, no line since it contains every fragment. */
    void absent(String... fragments) throws InterruptedException {
        Thread.sleep(300);
        assertFalse(find(fragments) != null, "unexpected " + List.of(fragments) + " in:\n" + String.join("\n", since()));
    }

    /** Awaits a review button and returns its review id. */
    long reviewId(String player) throws InterruptedException {
        Matcher m = Pattern.compile("/pam review approve (\\d+)").matcher(await("[" + player + "]", "/pam review approve"));
        m.find();
        return Long.parseLong(m.group(1));
    }

    private List<String> since() {
        List<String> out = host.output();
        return out.subList(Math.min(mark, out.size()), out.size());
    }

    private String find(String... fragments) {
        for (String line : since()) {
            boolean all = true;
            for (String f : fragments) all &= line.contains(f);
            if (all) return line;
        }
        return null;
    }

    @Override
    public void close() {
        if (host != null) host.stop();
        http.stop();
    }
}
