package fr.pririria.purplenetwork.purpletravel.config;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;
import fr.pririria.purplenetwork.purpletravel.util.ConfigUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed wrapper around {@code config.yml}.
 *
 * <p>The wrapper loads and normalizes values once; fields are re-populated on
 * {@link #load()} so a reload applies new values without rebinding references.</p>
 */
public final class Settings {

    /** Supported storage backends. */
    public enum DatabaseType { SQLITE, MYSQL }
    /** Cross-server message broker types. */
    public enum BrokerType { PLUGIN_MESSAGE, REDIS }

    /**
     * Used only to reach the data folder and the Bukkit configuration during load.
     */
    private final PurpleTravel plugin;

    // storage
    private String language;
    private DatabaseType databaseType;
    private String tablePrefix;
    private String sqliteFile;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUsername;
    private String mysqlPassword;
    private String mysqlParameters;
    private int poolMaxSize;
    private int poolMinIdle;
    private long poolMaxLifetime;
    private long poolKeepalive;
    private long poolTimeout;

    // cross-server
    private boolean crossServer;
    private String serverName;
    private BrokerType brokerType;
    private String redisHost;
    private int redisPort;
    private String redisPassword;
    private boolean redisSsl;
    private boolean globalSpawn;
    private String globalSpawnWarp;

    // homes and warps
    private int maxHomes;
    private int freeHomeSlots;
    private int maxPublicHomes;
    private boolean warpsRestrictPermission;

    // teleport warmup and feedback
    private int warmupTime;
    private boolean cancelOnMove;
    private boolean cancelOnDamage;
    private int requestExpiry;
    private boolean soundsEnabled;
    private String soundWarmup;
    private String soundComplete;
    private String soundCancelled;
    private String soundRequest;
    private boolean particlesEnabled;
    private String particleComplete;
    private int particleCompleteCount;

    // back
    private boolean backOnTeleport;
    private boolean backOnDeath;
    private int backHistorySize;

    // random teleport
    private double rtpMin;
    private double rtpMax;
    private double rtpMean;
    private double rtpStdDev;
    private int rtpMaxAttempts;
    /**
     * Keys are lowercase world names, filled by parseHeightPair.
     */
    private final Map<String, Integer> rtpMinHeight = new HashMap<>();
    private final Map<String, Integer> rtpMaxHeight = new HashMap<>();
    private final Set<String> rtpRestrictedWorlds = new HashSet<>();
    private boolean rtpCrossServer;
    private final Map<String, List<String>> rtpTargetServers = new HashMap<>();

    // cooldowns
    private boolean cooldownsEnabled;
    private int defaultCooldown;
    /**
     * An action missing from this map has no explicit cooldown; the getter for the default
     * cooldown describes it as the fallback for such actions.
     */
    private final Map<TransactionAction, Integer> cooldownTimes = new EnumMap<>(TransactionAction.class);

    // economy
    private boolean economyEnabled;
    private final Map<TransactionAction, Double> economyCosts = new EnumMap<>(TransactionAction.class);

    // commands and hooks
    private final Set<String> disabledCommands = new HashSet<>();
    private final Map<String, List<String>> commandAliases = new HashMap<>();
    private boolean hookLuckPerms;
    private boolean hookVault;
    private boolean hookPapi;

    /** @param plugin owning plugin */
    public Settings(PurpleTravel plugin) { this.plugin = plugin; }

    /** Loads and normalizes all configured values from the active Bukkit file. */
    public void load() {
        // The bundled file is merged into the on-disk copy first, so the reload on the next line
        // reads the merged result; swapping the two would load values from the file as it was
        // before the merge.
        ConfigUpdater.update(plugin, "config.yml", new File(plugin.getDataFolder(), "config.yml"));
        // Bukkit caches the parsed file, so getConfig alone would return the copy from the
        // previous load; re-reading here is what makes a reload pick up edits.
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();

        this.language = cfg.getString("language", "en");

        // An absent or unrecognized database.type selects SQLITE.
        this.databaseType = parseEnum(DatabaseType.class, cfg.getString("database.type"), DatabaseType.SQLITE);
        this.tablePrefix = cfg.getString("database.table_prefix", "purpletravel_");
        this.sqliteFile = cfg.getString("database.sqlite.file", "database.db");
        this.mysqlHost = cfg.getString("database.mysql.host", "localhost");
        this.mysqlPort = cfg.getInt("database.mysql.port", 3306);
        this.mysqlDatabase = cfg.getString("database.mysql.database", "purpletravel");
        this.mysqlUsername = cfg.getString("database.mysql.username", "root");
        this.mysqlPassword = cfg.getString("database.mysql.password", "");
        this.mysqlParameters = cfg.getString("database.mysql.parameters", "?useSSL=false");
        this.poolMaxSize = cfg.getInt("database.mysql.pool.maximum_pool_size", 10);
        this.poolMinIdle = cfg.getInt("database.mysql.pool.minimum_idle", 10);
        // Durations are in milliseconds: 1_800_000 is 30 minutes, 30_000 is 30 seconds and 20_000
        // is 20 seconds.
        this.poolMaxLifetime = cfg.getLong("database.mysql.pool.maximum_lifetime", 1_800_000L);
        this.poolKeepalive = cfg.getLong("database.mysql.pool.keepalive_time", 30_000L);
        this.poolTimeout = cfg.getLong("database.mysql.pool.connection_timeout", 20_000L);

        // This flag also gates global spawn: isGlobalSpawn returns true only when both this and
        // the global spawn setting are on.
        this.crossServer = cfg.getBoolean("cross_server.enabled", false);
        this.serverName = cfg.getString("cross_server.server_name", "server");
        // An absent or unrecognized broker selects PLUGIN_MESSAGE.
        this.brokerType = parseEnum(BrokerType.class, cfg.getString("cross_server.broker"), BrokerType.PLUGIN_MESSAGE);
        this.redisHost = cfg.getString("cross_server.redis.host", "localhost");
        this.redisPort = cfg.getInt("cross_server.redis.port", 6379);
        this.redisPassword = cfg.getString("cross_server.redis.password", "");
        this.redisSsl = cfg.getBoolean("cross_server.redis.ssl", false);
        this.globalSpawn = cfg.getBoolean("cross_server.global_spawn.enabled", false);
        this.globalSpawnWarp = cfg.getString("cross_server.global_spawn.warp_name", "Spawn");

        this.maxHomes = cfg.getInt("homes.max_homes", 10);
        this.freeHomeSlots = cfg.getInt("homes.free_home_slots", 5);
        this.maxPublicHomes = cfg.getInt("homes.max_public_homes", 10);
        this.warpsRestrictPermission = cfg.getBoolean("warps.restrict_by_permission", false);

        this.warmupTime = cfg.getInt("teleport.warmup_time", 5);
        this.cancelOnMove = cfg.getBoolean("teleport.cancel_on_move", true);
        this.cancelOnDamage = cfg.getBoolean("teleport.cancel_on_damage", true);
        this.requestExpiry = cfg.getInt("teleport.request_expiry", 60);
        this.soundsEnabled = cfg.getBoolean("teleport.sounds.enabled", true);
        this.soundWarmup = cfg.getString("teleport.sounds.warmup", "BLOCK_NOTE_BLOCK_BANJO");
        this.soundComplete = cfg.getString("teleport.sounds.complete", "ENTITY_ENDERMAN_TELEPORT");
        this.soundCancelled = cfg.getString("teleport.sounds.cancelled", "ENTITY_ITEM_BREAK");
        this.soundRequest = cfg.getString("teleport.sounds.request", "BLOCK_NOTE_BLOCK_PLING");
        this.particlesEnabled = cfg.getBoolean("teleport.particles.enabled", true);
        this.particleComplete = cfg.getString("teleport.particles.complete", "PORTAL");
        this.particleCompleteCount = cfg.getInt("teleport.particles.complete_count", 40);

        this.backOnTeleport = cfg.getBoolean("back.save_on_teleport", true);
        this.backOnDeath = cfg.getBoolean("back.save_on_death", true);
        this.backHistorySize = cfg.getInt("back.history_size", 10);

        this.rtpMin = cfg.getDouble("rtp.region.min", 5000);
        this.rtpMax = cfg.getDouble("rtp.region.max", 40000);
        this.rtpMean = cfg.getDouble("rtp.distribution_mean", 0.75);
        this.rtpStdDev = cfg.getDouble("rtp.distribution_standard_deviation", 2.0);
        this.rtpMaxAttempts = cfg.getInt("rtp.max_attempts", 12);
        // The collection fields are final and cleared then refilled rather than replaced, so any
        // reference a caller took from a getter sees the new values after a reload. Clearing first
        // also drops entries whose keys were removed from the file.
        this.rtpMinHeight.clear();
        // Each entry has the form world:height, e.g. "world_nether:32" stores world_nether → 32. A
        // later entry for the same world overwrites an earlier one.
        for (String entry : cfg.getStringList("rtp.min_height")) parseHeightPair(entry, rtpMinHeight);
        this.rtpMaxHeight.clear();
        for (String entry : cfg.getStringList("rtp.max_height")) parseHeightPair(entry, rtpMaxHeight);
        this.rtpRestrictedWorlds.clear();
        // Stored lowercase, so lookups must lowercase the world name before checking membership.
        for (String world : cfg.getStringList("rtp.restricted_worlds")) rtpRestrictedWorlds.add(world.toLowerCase(Locale.ROOT));
        this.rtpCrossServer = cfg.getBoolean("rtp.cross_server", false);
        this.rtpTargetServers.clear();
        // The section is null when the key is missing or is not a section; the map then stays
        // empty.
        ConfigurationSection targetServerSection = cfg.getConfigurationSection("rtp.random_target_servers");
        if (targetServerSection != null) {
            // Unlike the height maps and restricted worlds, these world keys keep their case as
            // written, so lookups here are case-sensitive. Only direct children of the section are
            // read, and each list is copied into a new ArrayList.
            for (String world : targetServerSection.getKeys(false)) rtpTargetServers.put(world, new ArrayList<>(targetServerSection.getStringList(world)));
        }

        this.cooldownsEnabled = cfg.getBoolean("cooldowns.enabled", true);
        this.defaultCooldown = cfg.getInt("cooldowns.default_cooldown", 5);
        this.cooldownTimes.clear();
        ConfigurationSection cooldownSection = cfg.getConfigurationSection("cooldowns.cooldown_times");
        if (cooldownSection != null) {
            for (String key : cooldownSection.getKeys(false)) {
                // Keys that fromKey does not recognize give null and are skipped, so a typo simply
                // leaves that action on the default cooldown. If two keys resolve to the same
                // action, the one iterated last wins.
                TransactionAction action = TransactionAction.fromKey(key);
                // A value that is not a number reads as 0 through Bukkit's getInt default.
                if (action != null) cooldownTimes.put(action, cooldownSection.getInt(key));
            }
        }

        this.economyEnabled = cfg.getBoolean("economy.enabled", false);
        this.economyCosts.clear();
        ConfigurationSection costSection = cfg.getConfigurationSection("economy.costs");
        if (costSection != null) {
            for (String key : costSection.getKeys(false)) {
                TransactionAction action = TransactionAction.fromKey(key);
                // As with cooldowns, unknown keys are skipped, and a value that is not a number
                // reads as 0.0.
                if (action != null) economyCosts.put(action, costSection.getDouble(key));
            }
        }

        this.disabledCommands.clear();
        // Lowercased so checks against command names are case-insensitive, provided the caller
        // lowercases too.
        for (String cmd : cfg.getStringList("commands.disabled")) disabledCommands.add(cmd.toLowerCase(Locale.ROOT));
        this.commandAliases.clear();
        ConfigurationSection aliasSection = cfg.getConfigurationSection("commands.aliases");
        if (aliasSection != null) {
            // Only the base command name is lowercased; the alias strings in each list are kept
            // exactly as written.
            for (String cmd : aliasSection.getKeys(false)) commandAliases.put(cmd.toLowerCase(Locale.ROOT), new ArrayList<>(aliasSection.getStringList(cmd)));
        }

        this.hookLuckPerms = cfg.getBoolean("hooks.luckperms", true);
        this.hookVault = cfg.getBoolean("hooks.vault", true);
        this.hookPapi = cfg.getBoolean("hooks.placeholderapi", true);
    }

    /** Parses a {@code world:height} entry into the target map. */
    private static void parseHeightPair(String entry, Map<String, Integer> target) {
        // lastIndexOf keeps any earlier colons in the world name, e.g. "a:b:64" gives world "a:b"
        // with height 64. A result of -1 (no colon) or 0 (empty world name) skips the entry.
        int idx = entry.lastIndexOf(':');
        if (idx <= 0) return;
        try {
            // Only the height part is trimmed; the world part is lowercased but not trimmed, so
            // "world :10" stores the key "world " with its trailing space.
            target.put(entry.substring(0, idx).toLowerCase(Locale.ROOT), Integer.parseInt(entry.substring(idx + 1).trim()));
        } catch (NumberFormatException ignored) {
            // invalid height entries are skipped
        }
    }

    /**
     * Resolves an enum constant while ignoring case and surrounding spaces, e.g. " mysql " gives
     * MYSQL. A missing value or an unknown name both give the fallback, so a bad setting never
     * aborts the load.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, E fallback) {
        if (value == null) return fallback;
        // Enum.valueOf throws IllegalArgumentException for an unknown name, which is caught and
        // turned into the fallback. Null cannot reach it because of the check above.
        try { return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }

    // ---------------------------------------------------------------- accessors

    /** @return configured language code */
    public String getLanguage() { return language; }
    /** @return active storage backend type */
    public DatabaseType getDatabaseType() { return databaseType; }
    /** @return SQL table prefix */
    public String getTablePrefix() { return tablePrefix; }
    /** @return configured SQLite file name */
    public String getSqliteFile() { return sqliteFile; }
    /** @return MySQL host name */
    public String getMysqlHost() { return mysqlHost; }
    /** @return MySQL TCP port */
    public int getMysqlPort() { return mysqlPort; }
    /** @return MySQL database name */
    public String getMysqlDatabase() { return mysqlDatabase; }
    /** @return MySQL account name */
    public String getMysqlUsername() { return mysqlUsername; }
    /** @return MySQL account password */
    public String getMysqlPassword() { return mysqlPassword; }
    /** @return JDBC parameter string */
    public String getMysqlParameters() { return mysqlParameters; }
    /** @return maximum pool size */
    public int getPoolMaxSize() { return poolMaxSize; }
    /** @return minimum idle pool size */
    public int getPoolMinIdle() { return poolMinIdle; }
    /** @return connection maximum lifetime in milliseconds */
    public long getPoolMaxLifetime() { return poolMaxLifetime; }
    /** @return keepalive interval in milliseconds */
    public long getPoolKeepalive() { return poolKeepalive; }
    /** @return connection acquisition timeout in milliseconds */
    public long getPoolTimeout() { return poolTimeout; }
    /** @return whether cross-server features are enabled at a high level */
    public boolean isCrossServer() { return crossServer; }
    /** @return configured server name */
    public String getServerName() { return serverName; }
    /** @return configured cross-server broker type */
    public BrokerType getBrokerType() { return brokerType; }
    /** @return Redis host used by the Redis broker */
    public String getRedisHost() { return redisHost; }
    /** @return Redis TCP port */
    public int getRedisPort() { return redisPort; }
    /** @return Redis password or an empty string */
    public String getRedisPassword() { return redisPassword; }
    /** @return whether Redis TLS is enabled */
    public boolean isRedisSsl() { return redisSsl; }
    /** @return whether global spawn is enabled and cross-server features are on */
    public boolean isGlobalSpawn() { return crossServer && globalSpawn; }
    /** @return global spawn warp name */
    public String getGlobalSpawnWarp() { return globalSpawnWarp; }
    /** @return default maximum number of homes */
    public int getMaxHomes() { return maxHomes; }
    /** @return number of free home slots */
    public int getFreeHomeSlots() { return freeHomeSlots; }
    /** @return default maximum number of public homes */
    public int getMaxPublicHomes() { return maxPublicHomes; }
    /** @return whether warp use is restricted by permission */
    public boolean isWarpsRestrictPermission() { return warpsRestrictPermission; }
    /** @return warmup duration in seconds */
    public int getWarmupTime() { return warmupTime; }
    /** @return whether movement cancels pending warmups */
    public boolean isCancelOnMove() { return cancelOnMove; }
    /** @return whether player damage cancels pending warmups */
    public boolean isCancelOnDamage() { return cancelOnDamage; }
    /** @return request lifetime in seconds */
    public int getRequestExpiry() { return requestExpiry; }
    /** @return whether teleport sound effects are enabled */
    public boolean isSoundsEnabled() { return soundsEnabled; }
    /** @return sound played on warmup start */
    public String getSoundWarmup() { return soundWarmup; }
    /** @return sound played on successful teleport */
    public String getSoundComplete() { return soundComplete; }
    /** @return sound played on cancellation */
    public String getSoundCancelled() { return soundCancelled; }
    /** @return sound played for incoming teleport requests */
    public String getSoundRequest() { return soundRequest; }
    /** @return whether completion particles are enabled */
    public boolean isParticlesEnabled() { return particlesEnabled; }
    /** @return particle emitted on successful teleport */
    public String getParticleComplete() { return particleComplete; }
    /** @return number of completion particles */
    public int getParticleCompleteCount() { return particleCompleteCount; }
    /** @return whether successful teleports update back history */
    public boolean isBackOnTeleport() { return backOnTeleport; }
    /** @return whether death saves return points */
    public boolean isBackOnDeath() { return backOnDeath; }
    /** @return per-player back history limit */
    public int getBackHistorySize() { return backHistorySize; }
    /** @return minimum random target distance */
    public double getRtpMin() { return rtpMin; }
    /** @return maximum random target distance */
    public double getRtpMax() { return rtpMax; }
    /** @return normalized center for random distance sampling */
    public double getRtpMean() { return rtpMean; }
    /** @return standard deviation for random distance sampling */
    public double getRtpStdDev() { return rtpStdDev; }
    /** @return maximum number of RTP location attempts */
    public int getRtpMaxAttempts() { return rtpMaxAttempts; }
    /** @return lowercase world name to minimum height limits */
    public Map<String, Integer> getRtpMinHeight() { return rtpMinHeight; }
    /** @return lowercase world name to maximum height limits */
    public Map<String, Integer> getRtpMaxHeight() { return rtpMaxHeight; }
    /** @return lowercase world names restricted for RTP */
    public Set<String> getRtpRestrictedWorlds() { return rtpRestrictedWorlds; }
    /** @return whether RTP may target another server */
    public boolean isRtpCrossServer() { return rtpCrossServer; }
    /** @return target server lists keyed by configured name */
    public Map<String, List<String>> getRtpTargetServers() { return rtpTargetServers; }
    /** @return whether transaction cooldowns are enabled */
    public boolean isCooldownsEnabled() { return cooldownsEnabled; }
    /** @return fallback cooldown in seconds for actions without explicit values */
    public int getDefaultCooldown() { return defaultCooldown; }
    /** @return explicit cooldown durations keyed by action */
    public Map<TransactionAction, Integer> getCooldownTimes() { return cooldownTimes; }
    /** @return whether transaction costs are enabled */
    public boolean isEconomyEnabled() { return economyEnabled; }
    /** @return cost per action */
    public Map<TransactionAction, Double> getEconomyCosts() { return economyCosts; }
    /** @return lowercase disabled command names */
    public Set<String> getDisabledCommands() { return disabledCommands; }
    /** @return aliases keyed by lowercase base command */
    public Map<String, List<String>> getCommandAliases() { return commandAliases; }
    /** @return whether LuckPerms integration is globally allowed */
    public boolean isHookLuckPerms() { return hookLuckPerms; }
    /** @return whether Vault integration is globally allowed */
    public boolean isHookVault() { return hookVault; }
    /** @return whether PlaceholderAPI integration is globally allowed */
    public boolean isHookPapi() { return hookPapi; }
}
