/*
 * Owns every shared service for one plugin instance and wires them in dependency order. enable
 * creates the data folder, loads config and language messages, opens the database and prepares its
 * schema, then builds the redis, geyser, lookup, punishment and webhook services, each taking
 * earlier ones as constructor arguments. The accessors return fields that stay null until enable
 * runs, so platform code must call enable first. disable closes redis and then the database.
 * reload refreshes only the config and messages.
 */
package fr.pririria.purplenetwork.purplepunish.common;

import fr.pririria.purplenetwork.purplepunish.common.config.ConfigManager;
import fr.pririria.purplenetwork.purplepunish.common.config.MessageManager;
import fr.pririria.purplenetwork.purplepunish.common.config.ReasonManager;
import fr.pririria.purplenetwork.purplepunish.common.database.DatabaseProvider;
import fr.pririria.purplenetwork.purplepunish.common.database.PunishmentRepository;
import fr.pririria.purplenetwork.purplepunish.common.geyser.GeyserSupport;
import fr.pririria.purplenetwork.purplepunish.common.platform.PlatformAdapter;
import fr.pririria.purplenetwork.purplepunish.common.redis.RedisManager;
import fr.pririria.purplenetwork.purplepunish.common.service.DiscordWebhookService;
import fr.pririria.purplenetwork.purplepunish.common.service.PlayerLookupService;
import fr.pririria.purplenetwork.purplepunish.common.service.PunishmentService;

import java.io.File;
import java.util.logging.Logger;

/**
 * Core orchestrator for PurplePunish.
 *
 * <p>Bootstraps configs, database, redis, geyser, services. Platform
 * modules hold a reference to the core and delegate enable/disable calls.</p>
 */
public final class PurplePunishCore {

    private final PlatformAdapter platform;
    private final Logger logger;
    private final File dataFolder;

    private ConfigManager config;
    private MessageManager messages;
    private ReasonManager reasons;
    private DatabaseProvider database;
    private PunishmentRepository repository;
    private RedisManager redis;
    private GeyserSupport geyser;
    private PlayerLookupService lookup;
    private PunishmentService punishments;
    private DiscordWebhookService webhook;

    public PurplePunishCore(PlatformAdapter platform) {
        this.platform = platform;
        this.logger = platform.getLogger();
        this.dataFolder = platform.getDataFolder();
    }

    public void enable() {
        if (!dataFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dataFolder.mkdirs();
        }

        this.config = new ConfigManager(new File(dataFolder, "config.yml"), "config.yml", logger);
        config.load();

        // The language is read once here, and reload() does not build a new MessageManager.
        String lang = config.getString("language", "en");
        this.messages = new MessageManager(dataFolder, lang, logger);

        // A second, independently loaded ConfigManager over the same config.yml. reload()
        // refreshes only the first one, never this one, so reasons keep the values loaded at
        // enable.
        ConfigManager reasonConfig = new ConfigManager(new File(dataFolder, "config.yml"), "config.yml", logger);
        reasonConfig.load();
        this.reasons = new ReasonManager(reasonConfig);

        this.database = new DatabaseProvider(config, dataFolder, logger);
        this.repository = new PunishmentRepository(database, logger);
        // The schema is created and tested before any service that uses the repository is built,
        // and before the cache preload further down.
        repository.initSchema();
        repository.selfTest();

        this.redis = new RedisManager(config, logger);
        this.geyser = new GeyserSupport(config, logger);
        // Besides the field, the instance is published through a static binding on GeyserSupport.
        GeyserSupport.bind(geyser);
        this.lookup = new PlayerLookupService(platform, logger, geyser, repository);
        this.punishments = new PunishmentService(repository, platform, messages, redis, geyser, logger);
        this.webhook = new DiscordWebhookService(config, messages, platform, logger);
        // The webhook is attached by setter rather than constructor, and before the cache preload
        // runs.
        punishments.setWebhook(webhook);

        if (redis.isEnabled()) {
            // Redis subscription and its handlers exist only when redis is enabled, so with it
            // disabled no cross-server updates are received.
            redis.subscribe();
            punishments.registerRedisHandlers();
        }
        if (webhook.isEnabled()) {
            logger.info("[PurplePunish] Discord webhook enabled.");
        }

        // Runs last, once the repository, redis handlers and webhook are all wired.
        punishments.preloadActiveCache();

        logger.info("[PurplePunish] Plugin loaded on " + platform.getType());
    }

    public void disable() {
        // The null checks let disable run after an enable that stopped partway or never ran.
        if (redis != null) redis.shutdown();
        if (database != null) database.close();
    }

    public void reload() {
        // Requires a prior enable; before enable, config and messages are null and this throws.
        config.reload();
        messages.reload();
    }

    public ConfigManager config() { return config; }
    public MessageManager messages() { return messages; }
    public ReasonManager reasons() { return reasons; }
    public DatabaseProvider database() { return database; }
    public PunishmentRepository repository() { return repository; }
    public RedisManager redis() { return redis; }
    public GeyserSupport geyser() { return geyser; }
    public PlayerLookupService lookup() { return lookup; }
    public PunishmentService punishments() { return punishments; }
    public DiscordWebhookService webhook() { return webhook; }
    public PlatformAdapter platform() { return platform; }
    public Logger logger() { return logger; }
}
