/*
 * Runs two proxy hosts against one MariaDB database with Redis sync turned on. It checks that
 * bans, mutes and IP bans issued on proxy a reach players on proxy b, and that their revokes do
 * too. Each host is loaded through a class loader of its own, so its classes and static state are
 * kept apart from the other host and from the test. The Proxy record therefore drives its host
 * only through reflection.
 */
package fr.pririria.purplenetwork.purplepunish;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** B9: two proxies sharing MariaDB and Redis, each in its own class loader as on two machines. */
class RedisSyncTest {

    /** A BungeeHost loaded, with the API and the plug-in, by a class loader of its own. */
    private record Proxy(Object host, ClassLoader loader) implements AutoCloseable {

        static Proxy start(Path dir, String serverId, String[] db) throws Exception {
            // The class path is taken from the surefire property when it is set, else from
            // java.class.path, and each entry becomes a URL of the new loader.
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            URL[] urls = Arrays.stream(cp.split(File.pathSeparator)).map(p -> {
                try {
                    return Path.of(p).toUri().toURL();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).toArray(URL[]::new);
            // With the platform loader as parent, the application class path is not delegated to,
            // so the host, API and plug-in classes are loaded afresh in this loader.
            ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
            // The database edits are copied and two more are appended that turn Redis on with this
            // proxy's server id; the replaced text must match the bundled config.yml exactly.
            String[] edits = Arrays.copyOf(db, db.length + 2);
            edits[db.length] = "redis:\n  enabled: false\n  # server-id: hub-1";
            edits[db.length + 1] = "redis:\n  enabled: true\n  server-id: " + serverId;
            Files.writeString(Files.createDirectories(dir.resolve("plugins/PurplePunish")).resolve("config.yml"), BungeeHarness.config(edits));
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            // The context loader points at the proxy's loader while the host is built and started,
            // and the previous one is restored even if start throws.
            Thread.currentThread().setContextClassLoader(loader);
            try {
                Object host = loader.loadClass("standin.bungee.BungeeHost").getConstructor(Path.class).newInstance(dir);
                host.getClass().getMethod("loadPluginFromClasspath").invoke(host);
                host.getClass().getMethod("start").invoke(host);
                return new Proxy(host, loader);
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
        }

        void in(String... lines) throws Exception {
            // Methods are looked up by name on the host's own class, because that type is not
            // visible to the test's loader.
            for (String line : lines) host.getClass().getMethod("input", String.class).invoke(host, line);
        }

        String find(String fragment, long millis) throws Exception {
            return (String) host.getClass().getMethod("awaitOutput", String.class, long.class).invoke(host, fragment, millis);
        }

        void await(String fragment) throws Exception {
            assertNotNull(find(fragment, 5000), fragment);
        }

        @Override
        public void close() throws Exception {
            host.getClass().getMethod("stop").invoke(host);
        }
    }

    @Test
    void b9PunishmentsAndRevokesReachTheOtherProxy(@TempDir Path dir) throws Exception {
        String[] db = BungeeHarness.mariadb("pp_test_redis", true);
        try (Proxy a = Proxy.start(dir.resolve("a"), "proxy-a", db); Proxy b = Proxy.start(dir.resolve("b"), "proxy-b", db)) {
            // The players join proxy b, so the punishments issued on a can reach them only through
            // sync.
            b.in("join Steve 10.2.0.4", "join Alex 10.2.0.5", "join Bob 10.2.0.6", "wait 10");
            a.in("ban Steve 1d test", "mute Alex 1h spam", "banip 10.2.0.6 alts");
            b.await("[Steve] [kicked] You are banned");
            b.await("[Alex] You have been muted");
            b.await("[Bob] [kicked] Your address is banned");
            b.in("chat Alex hi", "join Steve 10.2.0.4", "join Eve 10.2.0.6");
            b.await("You are muted (spam)");
            b.await("[Eve] [kicked] Your address is banned");
            b.await("[Steve] [kicked] You are banned");
            // The muted chat line must not reach the server within 300 ms.
            assertNull(b.find("<Alex> hi", 300));

            a.in("unban Steve", "unmute Alex", "unbanip 10.2.0.6");
            a.await("10.2.0.6 was unbanned");
            a.await("Alex was unmuted");
            a.await("Steve was unbanned");
            b.in("wait 10", "chat Alex hello", "join Steve 10.2.0.4", "join Eve 10.2.0.6", "wait 10");
            b.await("[server] <Alex> hello");
            b.await("Steve (");
            b.await("Eve (");
        } finally {
            // The test database is dropped whether the test passed or not.
            BungeeHarness.mariadb("pp_test_redis", false);
        }
    }
}
