/*
 * Startup runs in a fixed order: the config file is written and refreshed on disk, parsed into an
 * immutable snapshot, and then the services are built from that snapshot. One HTTP thread pool is
 * shared by the OpenAI client and the webhook sender. One CommandRunner is shared by escalation,
 * reviews and the action executor. Listeners and the command are attached last, so no chat event
 * or /pam call reaches a half-built service. reload() later pushes a new snapshot into each
 * long-lived service instead of rebuilding them, which is why most of them are kept as fields.
 */
package fr.pririria.purplenetwork.purpleAutoModeration;

import fr.pririria.purplenetwork.purpleAutoModeration.action.ActionExecutor;
import fr.pririria.purplenetwork.purpleAutoModeration.action.CommandRunner;
import fr.pririria.purplenetwork.purpleAutoModeration.action.ModerationFileLog;
import fr.pririria.purplenetwork.purpleAutoModeration.action.ModeratorNotifier;
import fr.pririria.purplenetwork.purpleAutoModeration.command.PamCommand;
import fr.pririria.purplenetwork.purpleAutoModeration.config.PluginConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.config.ResourceUpdater;
import fr.pririria.purplenetwork.purpleAutoModeration.escalation.EscalationManager;
import fr.pririria.purplenetwork.purpleAutoModeration.lang.Messages;
import fr.pririria.purplenetwork.purpleAutoModeration.listener.ChatListener;
import fr.pririria.purplenetwork.purpleAutoModeration.listener.SpamListener;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.ModerationService;
import fr.pririria.purplenetwork.purpleAutoModeration.openai.OpenAIModerationClient;
import fr.pririria.purplenetwork.purpleAutoModeration.review.ReviewManager;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;
import fr.pririria.purplenetwork.purpleAutoModeration.webhook.WebhookService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PurpleAutoModeration — an auto-moderation plugin.
 * <p>
 * This is the composition root: it loads configuration, wires every subsystem
 * together, registers listeners and the {@code /pam} command, and shuts down
 * the HTTP executor and storage on disable.
 */
public final class PurpleAutoModeration extends JavaPlugin {

    /** Worker threads for HTTP calls and webhook delivery. */
    private static final int HTTP_THREADS = 3;

    /**
     * Volatile so that the snapshot swapped in by reload() is visible to any thread calling
     * config() without locking.
     */
    private volatile PluginConfig config;
    private Messages messages;
    private StorageManager storage;
    private ExecutorService httpExecutor;
    private OpenAIModerationClient openAiClient;
    private ModerationService moderationService;
    private ModeratorNotifier notifier;
    private WebhookService webhook;
    private EscalationManager escalation;
    private ReviewManager reviews;
    private ActionExecutor actionExecutor;
    private SpamListener spamListener;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs before reloadConfig() so that getConfig() below reads the file as updated on disk
        // rather than a copy cached earlier.
        new ResourceUpdater(this).update("config.yml", new File(getDataFolder(), "config.yml"));
        reloadConfig();

        // Created before the config is parsed; it is only loaded once the language setting is
        // known.
        messages = new Messages(this);

        // Unlike reload(), a failure here is not caught, so it propagates out of onEnable.
        config = PluginConfig.load(getConfig(), getLogger());
        messages.load(config.language());

        // Every worker carries the same name. The threads are daemons so they never keep the JVM
        // alive after the server stops.
        httpExecutor = Executors.newFixedThreadPool(HTTP_THREADS, runnable -> {
            Thread thread = new Thread(runnable, "PurpleAutoModeration-Http");
            thread.setDaemon(true);
            return thread;
        });

        storage = new StorageManager(getDataFolder(), getLogger(), config.storage());
        // Started before any listener or command is registered, so no event can reach storage
        // before it is running.
        storage.start();

        openAiClient = new OpenAIModerationClient(config.openai(), httpExecutor, getLogger());
        moderationService = new ModerationService(config, openAiClient, storage);

        // One instance is passed to escalation, reviews and the action executor, so all configured
        // commands go through the same runner.
        CommandRunner commandRunner = new CommandRunner(this, storage);
        // The log path is resolved inside the data folder; reload() builds a new instance so a
        // changed logFile takes effect.
        ModerationFileLog fileLog = new ModerationFileLog(new File(getDataFolder(), config.actions().logFile()), getLogger());

        notifier = new ModeratorNotifier(this, messages, storage, config.actions());
        webhook = new WebhookService(config.actions(), messages, httpExecutor, storage, getLogger());
        escalation = new EscalationManager(config.escalation(), storage, commandRunner);
        reviews = new ReviewManager(this, messages, storage, escalation, commandRunner, config.review(), getLogger());

        // escalation.isEnabled() is copied as a plain boolean, so reload() must pass it again
        // after reconfiguring escalation.
        actionExecutor = new ActionExecutor(storage, commandRunner, notifier, webhook,
                reviews, escalation, fileLog, config.actions(), config.review(),
                escalation.isEnabled(), messages);

        // Kept in a field so reload() can clear its cache; the ChatListener needs no reload hook
        // and is not kept.
        spamListener = new SpamListener(this);
        getServer().getPluginManager().registerEvents(spamListener, this);
        getServer().getPluginManager().registerEvents(
                new ChatListener(this, moderationService, actionExecutor, openAiClient, storage), this);

        PamCommand pam = new PamCommand(this, messages, storage, moderationService, openAiClient, reviews);
        PluginCommand command = getCommand("pam");
        // Bukkit returns null when the command is not declared in plugin.yml; enabling still
        // continues without /pam.
        if (command != null) {
            command.setExecutor(pam);
            command.setTabCompleter(pam);
        } else {
            getLogger().severe("Command 'pam' is missing from plugin.yml; /pam will be unavailable.");
        }

        getLogger().info("PurpleAutoModeration enabled (storage=" + storage.activeType()
                + ", openai=" + openAiClient.isConfigured() + ").");
    }

    @Override
    public void onDisable() {
        // Null checks cover an onEnable that failed before these fields were assigned.
        if (httpExecutor != null) {
            // Interrupts running HTTP calls and discards queued webhook or moderation tasks
            // instead of waiting for them.
            httpExecutor.shutdownNow();
        }
        if (storage != null) {
            storage.shutdown();
        }
        getLogger().info("PurpleAutoModeration disabled.");
    }

    /** @return the current live configuration snapshot. */
    public PluginConfig config() {
        return config;
    }

    /** @return the message/translation service. */
    public Messages messages() {
        return messages;
    }

    /**
     * Reloads configuration and translations from disk and rewires every
     * subsystem with the fresh values. Storage-backend changes require a restart.
     *
     * @return {@code true} if the configuration reloaded successfully
     */
    public boolean reload() {
        reloadConfig();
        final PluginConfig fresh;
        try {
            fresh = PluginConfig.load(getConfig(), getLogger());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Failed to reload configuration; keeping previous settings.", e);
            // Returns before any subsystem is touched, so every service keeps the previous
            // snapshot.
            return false;
        }

        config = fresh;
        messages.load(fresh.language());
        moderationService.reconfigure(fresh);
        notifier.reconfigure(fresh.actions());
        webhook.reconfigure(fresh.actions());
        // Must precede the actionExecutor call, whose escalation.isEnabled() argument has to
        // reflect the new escalation settings.
        escalation.reconfigure(fresh.escalation());
        reviews.reconfigure(fresh.review());
        actionExecutor.reconfigure(fresh.actions(), fresh.review(), escalation.isEnabled(),
                new ModerationFileLog(new File(getDataFolder(), fresh.actions().logFile()), getLogger()));
        if (spamListener != null) {
            // Clears spam state that was built up under the old settings.
            spamListener.clearCache();
        }

        // Storage is never rebuilt on reload; only a warning is logged when the configured backend
        // differs from the running one.
        if (storage.activeType() != fresh.storage().type()) {
            getLogger().warning("Storage backend change to " + fresh.storage().type()
                    + " requires a server restart; still using " + storage.activeType() + ".");
        }
        return true;
    }
}
