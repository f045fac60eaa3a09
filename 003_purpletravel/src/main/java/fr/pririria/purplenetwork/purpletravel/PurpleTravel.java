/*
 * Boots and tears down the plugin: onEnable builds a four-thread worker pool, loads settings and
 * locales, connects the configured database and disables itself if that fails, then attaches the
 * optional LuckPerms and Vault hooks, builds the services, optionally starts a cross-server
 * broker, and only then registers commands, the listener, the static API and the PlaceholderAPI
 * expansion. Each service is constructed with this plugin, and any getter returns null until its
 * field is assigned, so the assignment order in onEnable matters. Blocking work goes to the pool
 * through async or supplyAsync, and results return to the main thread through runSync or
 * getMainExecutor.
 */
package fr.pririria.purplenetwork.purpletravel;

import fr.pririria.purplenetwork.purpletravel.api.PurpleTravelAPI;
import fr.pririria.purplenetwork.purpletravel.command.CommandRegistrar;
import fr.pririria.purplenetwork.purpletravel.config.Locales;
import fr.pririria.purplenetwork.purpletravel.config.Settings;
import fr.pririria.purplenetwork.purpletravel.database.Database;
import fr.pririria.purplenetwork.purpletravel.database.MysqlDatabase;
import fr.pririria.purplenetwork.purpletravel.database.SqliteDatabase;
import fr.pririria.purplenetwork.purpletravel.hook.LuckPermsHook;
import fr.pririria.purplenetwork.purpletravel.hook.PapiExpansion;
import fr.pririria.purplenetwork.purpletravel.hook.VaultEconomyHook;
import fr.pririria.purplenetwork.purpletravel.importer.HuskHomesImporter;
import fr.pririria.purplenetwork.purpletravel.listener.PlayerListener;
import fr.pririria.purplenetwork.purpletravel.network.Broker;
import fr.pririria.purplenetwork.purpletravel.network.PluginMessageBroker;
import fr.pririria.purplenetwork.purpletravel.network.RedisBroker;
import fr.pririria.purplenetwork.purpletravel.service.BackService;
import fr.pririria.purplenetwork.purpletravel.service.CooldownService;
import fr.pririria.purplenetwork.purpletravel.service.EconomyService;
import fr.pririria.purplenetwork.purpletravel.service.HomeService;
import fr.pririria.purplenetwork.purpletravel.service.RequestService;
import fr.pririria.purplenetwork.purpletravel.service.RtpService;
import fr.pririria.purplenetwork.purpletravel.service.SpawnService;
import fr.pririria.purplenetwork.purpletravel.service.TeleportService;
import fr.pririria.purplenetwork.purpletravel.service.UserService;
import fr.pririria.purplenetwork.purpletravel.service.WarpService;

import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point: wires plugin services, commands, hooks and lifecycle.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #onEnable()} – connect database <em>then</em> commands</li>
 *   <li>{@link #onDisable()} – shutdown worker pool, close database connections</li>
 * </ol>
 */
public final class PurpleTravel extends JavaPlugin {

    // ── Services (initialised in onEnable) ────────────────────────────────────
    private Settings             settings;
    private Locales              locales;
    private Database             database;
    /**
     * Created first in onEnable and shut down in onDisable; async and supplyAsync stop handing it
     * work once it is shut down.
     */
    private ExecutorService      pool;

    private UserService          userService;
    private HomeService          homeService;
    private WarpService          warpService;
    private SpawnService         spawnService;
    private TeleportService      teleportService;
    private RequestService       requestService;
    private RtpService           rtpService;
    private CooldownService      cooldownService;
    private EconomyService       economyService;
    private BackService          backService;
    /**
     * Stays null when cross-server mode is off or broker startup throws, so callers of getBroker
     * must check for null.
     */
    private Broker               broker;
    /**
     * These two hook fields stay null when their setting is off or the hook call finds no
     * provider.
     */
    private LuckPermsHook        luckPermsHook;
    private VaultEconomyHook     economyHook;
    private HuskHomesImporter    importer;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        // Worker pool for blocking DB calls
        pool = Executors.newFixedThreadPool(4, r -> {
            // Daemon threads do not keep the JVM alive; all four threads share this one name.
            Thread t = new Thread(r, "PurpleTravel-Worker");
            t.setDaemon(true);
            return t;
        });

        // Configuration
        settings = new Settings(this);
        // Settings load before locales because the locale language is read from them.
        settings.load();
        locales = new Locales(this);
        locales.load(settings.getLanguage());

        // Database — connected before any command is registered.
        // The plugin is disabled if the connection fails.
        database = settings.getDatabaseType() == Settings.DatabaseType.MYSQL
                ? new MysqlDatabase(this) : new SqliteDatabase(this);
        // Any database type other than MYSQL uses SQLite. On SQLException the plugin disables
        // itself and returns before hooks, services, commands or the API are set up, so those
        // fields stay null.
        try {
            database.initialize();
            // ping() runs inside the try, so a SQLException from it also disables the plugin.
            getLogger().info("Connected to " + database.getType() + " ("
                    + database.ping() + "ms).");
        } catch (SQLException exception) {
            getLogger().severe("Could not initialize the database: "
                    + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Optional hooks (tolerant of missing providers)
        if (settings.isHookLuckPerms()) {
            luckPermsHook = LuckPermsHook.hook();
            if (luckPermsHook != null) {
                getLogger().info("Hooked into LuckPerms (weight-based cooldowns).");
            }
        }
        if (settings.isHookVault()) {
            economyHook = VaultEconomyHook.hook();
            if (economyHook != null) getLogger().info("Hooked into Vault economy.");
        }

        // Services
        userService = new UserService(this);
        homeService = new HomeService(this);
        warpService = new WarpService(this);
        spawnService = new SpawnService(this);
        // Spawn data is loaded right after construction; reload calls load again.
        spawnService.load();
        economyService = new EconomyService(this);
        cooldownService = new CooldownService(this);
        backService = new BackService(this);
        teleportService = new TeleportService(this);
        requestService = new RequestService(this);
        rtpService = new RtpService(this);
        importer = new HuskHomesImporter(this);

        // Cross-server broker (optional)
        if (settings.isCrossServer()) {
            // Any broker type other than REDIS uses plugin messaging.
            broker = settings.getBrokerType() == Settings.BrokerType.REDIS
                    ? new RedisBroker(this) : new PluginMessageBroker(this);
            try {
                // The player-list timer is scheduled only after initialize succeeds; its delays
                // are in ticks, so the first push comes after 100 ticks (5 s at 20 TPS) and later
                // pushes every 600 ticks (30 s).
                broker.initialize();
                getLogger().info("Cross-server enabled as '"
                        + settings.getServerName() + "' via " + broker.getType() + '.');
                // Republish the player list periodically
                getServer().getScheduler().runTaskTimer(this,
                        () -> broker.pushPlayerList(), 100L, 600L);
            } catch (Exception exception) {
                getLogger().severe("Could not start the network broker: "
                        + exception.getMessage());
                // Dropping the broker keeps the rest of the plugin running; isCrossServer still
                // reports the setting, so it can be true while getBroker returns null.
                broker = null;
            }
        }

        // Commands and listeners
        CommandRegistrar.registerAll(this);
        // Registered after every service and the broker are assigned, so handlers that use the
        // getters find them set.
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // Expose an API for other plugins
        PurpleTravelAPI.register(this);

        // The expansion is registered only when the setting is on and PlaceholderAPI is loaded.
        if (settings.isHookPapi()
                && getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new PapiExpansion(this).register();
            getLogger().info("Registered PlaceholderAPI expansion.");
        }

        // Cache users/homes already present (plugin reload)
        Bukkit.getOnlinePlayers().forEach(player -> {
            // Players already online when the plugin is enabled again get no join event, so the
            // same join handlers run here for each one, users before homes.
            userService.handleJoin(player);
            homeService.handleJoin(player);
        });

        getLogger().info("PurpleTravel enabled.");
    }

    @Override
    public void onDisable() {
        // The broker closes first; the pool then gets up to five seconds to finish queued tasks
        // before the database closes, and an interrupt during that wait is restored on the thread.
        if (broker != null) broker.close();
        if (pool != null) {
            pool.shutdown();
            try { pool.awaitTermination(5, TimeUnit.SECONDS); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        if (database != null) database.close();
        getLogger().info("PurpleTravel disabled.");
    }

    /** Reloads configuration, locales and caches without a restart. */
    public void reload() {
        // Re-reads settings, then locales in the possibly new language, then refreshes teleport,
        // spawn and warp state; the database, broker, hooks and pool stay as onEnable built them.
        settings.load();
        locales.load(settings.getLanguage());
        teleportService.reload();
        spawnService.load();
        warpService.invalidateCache();
    }

    // ── Schedulers ────────────────────────────────────────────────────────────

    /** Runs on the main thread (schedules if needed). */
    public void runSync(final Runnable task) {
        // On the main thread the task runs inline; from any other thread it is scheduled for a
        // later tick, so it may not have run when this method returns.
        if (Bukkit.isPrimaryThread()) task.run();
        else Bukkit.getScheduler().runTask(this, task);
    }

    /** Runs in the worker pool. */
    public void async(final Runnable task) {
        // After onDisable shuts the pool down, the task is dropped without any error.
        if (pool.isShutdown()) return;
        pool.execute(task);
    }

    /** Main-thread executor, for {@code thenAcceptAsync} after a DB call. */
    public Executor getMainExecutor() {
        // Pass to thenAcceptAsync, for example supplyAsync(...).thenAcceptAsync(callback,
        // getMainExecutor()), so the callback runs on the main thread.
        return Bukkit.getScheduler().getMainThreadExecutor(this);
    }

    /**
     * Runs a blocking operation in the worker pool.
     */
    public <T> CompletableFuture<T> supplyAsync(final ThrowingSupplier<T> supplier) {
        // The future is returned at once and completed later on a worker thread with the
        // supplier's value or its exception, which is also logged; callbacks attached without an
        // executor run on that worker thread.
        final CompletableFuture<T> future = new CompletableFuture<>();
        if (pool.isShutdown()) {
            // Once the pool is shut down the caller gets a future that has already failed, not one
            // that never completes.
            future.completeExceptionally(new IllegalStateException("Plugin shutting down"));
            return future;
        }
        pool.execute(() -> {
            try {
                future.complete(supplier.get());
            } catch (Exception exception) {
                getLogger().severe("Async task failed: " + exception.getMessage());
                future.completeExceptionally(exception);
            }
        });
        return future;
    }

    /**
     * Unlike java.util.function.Supplier, this lets lambdas throw checked exceptions such as
     * SQLException straight into supplyAsync.
     */
    @FunctionalInterface
    public interface ThrowingSupplier<T> { T get() throws Exception; }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public Settings getSettings()                { return settings; }
    public Locales getLocales()                  { return locales; }
    public Database getDatabase()                { return database; }
    public UserService getUserService()          { return userService; }
    public HomeService getHomeService()          { return homeService; }
    public WarpService getWarpService()          { return warpService; }
    public SpawnService getSpawnService()        { return spawnService; }
    public TeleportService getTeleportService()  { return teleportService; }
    public RequestService getRequestService()    { return requestService; }
    public RtpService getRtpService()            { return rtpService; }
    public CooldownService getCooldownService()  { return cooldownService; }
    public EconomyService getEconomyService()    { return economyService; }
    public BackService getBackService()          { return backService; }
    public Broker getBroker()                    { return broker; }
    public LuckPermsHook getLuckPermsHook()      { return luckPermsHook; }
    public VaultEconomyHook getEconomyHook()     { return economyHook; }
    public HuskHomesImporter getImporter()       { return importer; }
    /**
     * These two read the settings on every call, so they reflect the latest reload.
     */
    public String getServerName()                { return settings.getServerName(); }
    public boolean isCrossServer()               { return settings.isCrossServer(); }
}
