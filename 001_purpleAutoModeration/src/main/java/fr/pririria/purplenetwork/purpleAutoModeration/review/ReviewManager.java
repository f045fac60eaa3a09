package fr.pririria.purplenetwork.purpleAutoModeration.review;

import fr.pririria.purplenetwork.purpleAutoModeration.action.CommandRunner;
import fr.pririria.purplenetwork.purpleAutoModeration.config.ReviewConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.escalation.EscalationManager;
import fr.pririria.purplenetwork.purpleAutoModeration.lang.Messages;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.DetectionResult;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.ReviewRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Handles messages that are held for a moderator's review before a punishment is decided.
 *
 * <p>When {@link #createReview} is called, a pending row is persisted and every online player that
 * holds the review permission is shown an interactive message with <em>Approve</em> and
 * <em>Punish</em> buttons (chat components with click commands). Moderators can also resolve a
 * review with {@code /pam review approve <id>} and {@code /pam review punish <id>}.</p>
 */
public final class ReviewManager {

    private final Plugin plugin;
    private final Messages messages;
    private final StorageManager storage;
    private final EscalationManager escalation;
    private final CommandRunner commandRunner;
    private final Logger log;

    private volatile ReviewConfig config;
    /** Recent reviews keyed by id, insertion-ordered so old entries can be aged out. */
    private final LinkedHashMap<Long, ReviewRequest> pending = new LinkedHashMap<>();
    /**
     * Ids resolved since start, touched on the main thread only. Two resolves of one review can
     * both read it as pending before either status update is stored, so the second one is refused
     * here.
     */
    private final Set<Long> resolved = new HashSet<>();

    public ReviewManager(Plugin plugin, Messages messages, StorageManager storage,
                         EscalationManager escalation, CommandRunner commandRunner,
                         ReviewConfig config, Logger log) {
        this.plugin = plugin;
        this.messages = messages;
        this.storage = storage;
        this.escalation = escalation;
        this.commandRunner = commandRunner;
        this.config = config;
        this.log = log;
    }

    /** Re-applies a fresh config. */
    public void reconfigure(ReviewConfig config) {
        this.config = config;
    }

    /**
     * Persists a pending review for {@code player} and notifies online moderators.
     * Notification is dispatched on the main thread.
     */
    public void createReview(Player player, DetectionResult result) {
        ReviewConfig cfg = config;
        boolean held = cfg.hideUntilReviewed();
        long now = System.currentTimeMillis();

        // Capture everything the async insert needs up front — never touch the Player off-thread.
        final UUID playerId = player.getUniqueId();
        final String playerName = player.getName();
        final String category = result.categorySummary();
        final String message = result.originalMessage();

        ReviewRecord record = ReviewRecord.createPending(playerId, playerName, category, message, now);

        storage.createReview(record).thenAccept(id -> {
            if (id == null || id < 0) {
                log.warning("[review] Could not persist a review for " + playerName);
                return;
            }
            storage.incrementStat(StorageManager.REVIEWS_CREATED);
            ReviewRequest request = new ReviewRequest(id, playerId, playerName, category, message, held);
            synchronized (pending) {
                pending.put(id, request);
                trim(cfg.maxStored());
            }
            broadcastToModerators(request);
        });
    }

    /** Removes the oldest in-memory entries once their count exceeds {@code max}. */
    private void trim(int max) {
        if (max <= 0) {
            return;
        }
        Iterator<Long> it = pending.keySet().iterator();
        while (pending.size() > max && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    private void broadcastToModerators(ReviewRequest request) {
        final String permission = config.permission();
        runMain(() -> {
            BaseComponent[] components = buildInteractive(request);
            int sent = 0;
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission(permission)) {
                    p.spigot().sendMessage(components);
                    sent++;
                }
            }
            if (sent == 0) {
                log.info("[review] #" + request.id() + " queued; no online moderator with '" + permission + "'.");
            }
        });
    }

    /** Builds the interactive component: separator, details, two clickable buttons, separator. */
    private BaseComponent[] buildInteractive(ReviewRequest request) {
        List<BaseComponent> out = new ArrayList<>();
        String separator = messages.separatorLine();

        // Components are built from legacy colour-coded strings.
        Collections.addAll(out, TextComponent.fromLegacyText(separator));
        out.add(new TextComponent("\n"));
        for (String line : messages.coloredLines("review.notify-line",
                "id", request.id(),
                "player", request.playerName(),
                "category", request.category(),
                "message", request.message())) {
            Collections.addAll(out, TextComponent.fromLegacyText(line));
            out.add(new TextComponent("\n"));
        }

        out.add(button(messages.colored("review.button-approve"), "/pam review approve " + request.id(),
                messages.colored("review.hover-approve", "id", request.id())));
        out.add(new TextComponent(" "));
        out.add(button(messages.colored("review.button-punish"), "/pam review punish " + request.id(),
                messages.colored("review.hover-punish", "id", request.id())));
        out.add(new TextComponent("\n"));
        Collections.addAll(out, TextComponent.fromLegacyText(separator));
        return out.toArray(new BaseComponent[0]);
    }

    private TextComponent button(String label, String command, String hover) {
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(label));
        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                TextComponent.fromLegacyText(hover)));
        return component;
    }

    /** Approves the review: releases a held message and records the decision. */
    public void approve(long id, CommandSender moderator) {
        resolve(id, moderator, ReviewStatus.APPROVED);
    }

    /** Punishes the review: runs the configured punish commands, escalates and records the decision. */
    public void punish(long id, CommandSender moderator) {
        resolve(id, moderator, ReviewStatus.PUNISHED);
    }

    private void resolve(long id, CommandSender moderator, ReviewStatus status) {
        storage.getReview(id).thenAccept(record -> runMain(() -> {
            if (record == null) {
                messages.send(moderator, "review.not-found", "id", id);
                return;
            }
            if (record.status() != ReviewStatus.PENDING || !resolved.add(id)) {
                messages.send(moderator, "review.already-resolved", "id", id);
                return;
            }

            long now = System.currentTimeMillis();
            storage.resolveReview(id, status, moderator.getName(), now);
            ReviewRequest request;
            synchronized (pending) {
                request = pending.remove(id);
            }

            if (status == ReviewStatus.APPROVED) {
                storage.incrementStat(StorageManager.REVIEWS_APPROVED);
                // A review trimmed from memory, or from before a restart, follows the current setting.
                if (request != null ? request.held() : config.hideUntilReviewed()) {
                    releaseMessage(record);
                }
                messages.send(moderator, "review.approved", "id", id, "player", record.playerName());
            } else {
                storage.incrementStat(StorageManager.REVIEWS_PUNISHED);
                runPunishCommands(record);
                // A punishment counts as a violation for escalation purposes.
                escalation.escalate(record.playerId(), record.playerName());
                messages.send(moderator, "review.punished", "id", id, "player", record.playerName());
            }
        }));
    }

    private void runPunishCommands(ReviewRecord record) {
        commandRunner.run(config.punishCommands(), Map.of(
                "player", record.playerName(),
                "uuid", record.playerId().toString(),
                "category", record.category(),
                "message", record.message(),
                "id", String.valueOf(record.id())));
    }

    /** Broadcasts a held message to the server now that it has been approved. */
    private void releaseMessage(ReviewRecord record) {
        Bukkit.broadcastMessage(messages.colored("review.released",
                "player", record.playerName(),
                "message", record.message()));
    }

    /** Returns the list of currently pending reviews (async). */
    public CompletableFuture<List<ReviewRecord>> pending() {
        return storage.getPendingReviews();
    }

    private void runMain(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
