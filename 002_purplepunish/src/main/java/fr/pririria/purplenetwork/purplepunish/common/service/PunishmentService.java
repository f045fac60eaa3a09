/*
 * Keeps per-instance caches of active bans, IP bans and mutes in front of the punishment
 * repository, and carries each new or revoked punishment through storage, local enforcement, Redis
 * publication and an optional webhook. apply and revoke write to the database first and update the
 * cache only after that write succeeds. The Redis handlers replay the same cache changes when
 * another instance publishes them. getActive is the read path: it serves from cache, evicts
 * expired entries and refills from the database on a miss. Call preloadActiveCache and
 * registerRedisHandlers at startup; setWebhook can be called at any time.
 */
package fr.pririria.purplenetwork.purplepunish.common.service;

import fr.pririria.purplenetwork.purplepunish.common.config.MessageManager;
import fr.pririria.purplenetwork.purplepunish.common.database.PunishmentRepository;
import fr.pririria.purplenetwork.purplepunish.common.geyser.GeyserSupport;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentBuilder;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;
import fr.pririria.purplenetwork.purplepunish.common.platform.OnlinePlayer;
import fr.pririria.purplenetwork.purplepunish.common.platform.PlatformAdapter;
import fr.pririria.purplenetwork.purplepunish.common.redis.RedisManager;
import fr.pririria.purplenetwork.purplepunish.common.util.IpAddressUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Central service for punishment lifecycle.
 *
 * - Caches active bans, IP bans and mutes for fast login checks.
 * - Propagates new and revoked punishments cross-instance via Redis pub/sub.
 * - Kicks / messages live players when a new punishment is applied.
 * - Broadcasts to staff holding {@code purplepunish.notify}.
 */
public final class PunishmentService {

    private final PunishmentRepository repository;
    private final PlatformAdapter platform;
    private final MessageManager messages;
    private final RedisManager redis;
    private final GeyserSupport geyser;
    private final Logger logger;
    /**
     * Not final because it is injected after construction; while it is null, apply and revoke skip
     * every webhook call.
     */
    private DiscordWebhookService webhook;

    /**
     * Holds one entry per target UUID, so a newer punishment of the same type replaces the older
     * one. The concurrent maps are written from the Redis handlers as well as from apply, revoke
     * and getActive.
     */
    private final Map<UUID, Punishment> activeBans = new ConcurrentHashMap<>();
    /**
     * Keyed by the UUID that ipPunishmentUuid derives from the normalized address, not by a player
     * UUID.
     */
    private final Map<UUID, Punishment> activeIpBans = new ConcurrentHashMap<>();
    private final Map<UUID, Punishment> activeMutes = new ConcurrentHashMap<>();

    public PunishmentService(PunishmentRepository repository, PlatformAdapter platform, MessageManager messages,
                             RedisManager redis, GeyserSupport geyser, Logger logger) {
        this.repository = repository;
        this.platform = platform;
        this.messages = messages;
        this.redis = redis;
        this.geyser = geyser;
        this.logger = logger;
    }

    public void setWebhook(DiscordWebhookService webhook) {
        this.webhook = webhook;
    }

    /**
     * Skips rows that are no longer currently active, so expired temporary punishments are not
     * cached. On failure only a warning is logged and the maps keep whatever was loaded; getActive
     * still fills missing entries from the database on demand.
     */
    public void preloadActiveCache() {
        try {
            for (Punishment p : repository.getAllActive(PunishmentType.BAN)) {
                if (p.isCurrentlyActive()) activeBans.put(p.getTargetUuid(), p);
            }
            for (Punishment p : repository.getAllActive(PunishmentType.BANIP)) {
                if (p.isCurrentlyActive()) activeIpBans.put(p.getTargetUuid(), p);
            }
            for (Punishment p : repository.getAllActive(PunishmentType.MUTE)) {
                if (p.isCurrentlyActive()) activeMutes.put(p.getTargetUuid(), p);
            }
            logger.info("[PurplePunish] Preloaded " + activeBans.size() + " active ban(s), "
                    + activeIpBans.size() + " active IP ban(s) and " + activeMutes.size() + " active mute(s).");
        } catch (Exception ex) {
            logger.warning("[PurplePunish] Failed to preload active cache: " + ex.getMessage());
        }
    }

    /**
     * Reads only this instance's cache, not the database, so unloaded entries are absent. The
     * result is empty for any type without a cache, such as WARN or KICK. For BANIP, the names are
     * the banned addresses.
     */
    public Collection<String> activeTargetNames(PunishmentType type) {
        Map<UUID, Punishment> cache = cacheFor(type);
        if (cache == null) return List.of();
        List<String> names = new ArrayList<>();
        for (Punishment p : cache.values()) {
            if (p.getTargetName() != null) names.add(p.getTargetName());
        }
        return names;
    }

    public List<Long> activeWarnIds(UUID target) {
        List<Long> ids = new ArrayList<>();
        // Scans only the newest 100 history rows (limit 100, offset 0), so warns older than that
        // are not listed.
        for (Punishment p : repository.getHistory(target, 100, 0)) {
            if (p.getType() == PunishmentType.WARN && p.isCurrentlyActive()) ids.add(p.getId());
        }
        return ids;
    }

    /**
     * Does nothing when Redis is absent or disabled. Otherwise it attaches one handler each for
     * NEW and REVOKE events.
     */
    public void registerRedisHandlers() {
        if (redis == null || !redis.isEnabled()) return;
        redis.on(RedisManager.EVENT_NEW, data -> {
            try {
                // Casting to Number accepts any integer width for the id. A missing id throws
                // NullPointerException, which the catch below logs as a bad payload.
                long id = ((Number) data.get("id")).longValue();
                String typeStr = (String) data.get("type");
                String targetStr = (String) data.get("target");
                if (typeStr == null || targetStr == null) return;
                // An unknown type name throws IllegalArgumentException, and a malformed target
                // throws as well; both end in the warning below.
                PunishmentType type = PunishmentType.valueOf(typeStr);
                UUID target = UUID.fromString(targetStr);
                // The punishment is reloaded by id instead of being built from the payload. If no
                // row exists, the event is ignored and nothing is cached or enforced.
                repository.getById(id).ifPresent(p -> {
                    if (type == PunishmentType.BAN) activeBans.put(target, p);
                    else if (type == PunishmentType.BANIP) activeIpBans.put(target, p);
                    else if (type == PunishmentType.MUTE) activeMutes.put(target, p);
                    // Passing false enforces the punishment on players connected here but skips
                    // the staff broadcast.
                    onPunishmentApplied(p, false);
                });
            } catch (Exception ex) {
                logger.warning("Bad redis NEW payload: " + ex.getMessage());
            }
        });
        // Revocation events only evict cache entries. Types without a cache, like WARN, fall
        // through every branch and change nothing.
        redis.on(RedisManager.EVENT_REVOKE, data -> {
            try {
                String typeStr = (String) data.get("type");
                String targetStr = (String) data.get("target");
                if (typeStr == null || targetStr == null) return;
                PunishmentType type = PunishmentType.valueOf(typeStr);
                UUID target = UUID.fromString(targetStr);
                if (type == PunishmentType.BAN) activeBans.remove(target);
                else if (type == PunishmentType.BANIP) activeIpBans.remove(target);
                else if (type == PunishmentType.MUTE) activeMutes.remove(target);
            } catch (Exception ex) {
                logger.warning("Bad redis REVOKE payload: " + ex.getMessage());
            }
        });
    }

    // ── APPLY ──────────────────────────────────────────
    public Punishment apply(PunishmentBuilder builder) {
        // The insert must come first, because the returned object carries the database id that
        // publishNew sends and that remote instances use for lookup.
        Punishment p = builder.build();
        Punishment saved = repository.insert(p);

        if (saved.getType() == PunishmentType.BAN) activeBans.put(saved.getTargetUuid(), saved);
        else if (saved.getType() == PunishmentType.BANIP) activeIpBans.put(saved.getTargetUuid(), saved);
        else if (saved.getType() == PunishmentType.MUTE) activeMutes.put(saved.getTargetUuid(), saved);

        // Order after the insert: local kick or message plus staff broadcast, then the Redis
        // publish, then the webhook.
        onPunishmentApplied(saved, true);
        publishNew(saved);
        if (webhook != null) webhook.sendPunishment(saved);
        return saved;
    }

    // ── REVOKE ─────────────────────────────────────────

    public boolean revoke(PunishmentType type, UUID target, UUID operatorUuid, String operatorName) {
        // For cached types this checks the cache before the database. For WARN or KICK, cacheFor
        // returns null, so the lookup goes straight to the repository.
        Optional<Punishment> active = getActive(type, target);
        if (active.isEmpty()) return false;

        Punishment p = active.get();
        Instant now = Instant.now();
        boolean ok = repository.markInactive(p.getId(), operatorUuid, operatorName, now);
        // If the database update fails, the method returns false before any cache or object
        // change, so memory stays consistent with storage.
        if (!ok) return false;

        // The in-memory object is updated to match the row just written, so the webhook receives
        // the revoker and revoke date.
        p.setActive(false);
        p.setRevokerUuid(operatorUuid);
        p.setRevokerName(operatorName);
        p.setRevokeDate(now);

        if (type == PunishmentType.BAN) activeBans.remove(target);
        else if (type == PunishmentType.BANIP) activeIpBans.remove(target);
        else if (type == PunishmentType.MUTE) activeMutes.remove(target);

        publishRevoke(p);
        if (webhook != null) webhook.sendRevoke(p);
        return true;
    }

    /**
     * Warns are addressed by id because several can be active at once. They are never cached, so
     * only the database and the Redis event are touched.
     */
    public boolean revokeWarn(UUID target, long warnId, UUID operatorUuid, String operatorName) {
        Optional<Punishment> p = repository.getById(warnId);
        if (p.isEmpty()) return false;
        Punishment punishment = p.get();
        if (punishment.getType() != PunishmentType.WARN) return false;
        // Refuses an id that belongs to another player's warn, even though the id alone would
        // locate the row.
        if (!punishment.getTargetUuid().equals(target)) return false;

        Instant now = Instant.now();
        boolean ok = repository.markInactive(warnId, operatorUuid, operatorName, now);
        if (!ok) return false;

        punishment.setActive(false);
        punishment.setRevokerUuid(operatorUuid);
        punishment.setRevokerName(operatorName);
        punishment.setRevokeDate(now);

        publishRevoke(punishment);
        if (webhook != null) webhook.sendRevoke(punishment);
        return true;
    }

    // ── QUERY ──────────────────────────────────────────

    public Optional<Punishment> getActive(PunishmentType type, UUID target) {
        // Example: a cached temporary mute whose end date has passed fails isCurrentlyActive. It
        // is removed from the cache and marked inactive with a null revoker at its end date, and
        // the database is then asked for a current mute.
        Map<UUID, Punishment> cache = cacheFor(type);
        if (cache != null) {
            Punishment p = cache.get(target);
            if (p != null) {
                if (p.isCurrentlyActive()) return Optional.of(p);
                cache.remove(target);
                // Expired temp punishment: mark it inactive in the DB at its end date.
                if (p.hasExpired()) {
                    repository.markInactive(p.getId(), null, null, p.getEndDate());
                }
            }
        }
        Optional<Punishment> fromDb = repository.findActive(target, type);
        // A database hit repopulates the cache so that later checks for the same target stay in
        // memory.
        if (cache != null && fromDb.isPresent()) cache.put(target, fromDb.get());
        return fromDb;
    }

    /**
     * Returns the active IP ban (if any) whose address matches {@code ip}. IP bans are keyed by a
     * synthetic UUID derived from the normalized address.
     *
     * Geyser / Floodgate-protected addresses are never matched.
     */
    public Optional<Punishment> getActiveIpBan(String ip) {
        if (geyser != null && geyser.isProtectedAddress(ip)) return Optional.empty();
        // An address that does not normalize yields empty. Otherwise the address is mapped to the
        // same synthetic UUID used when the ban was stored.
        return normalizeIp(ip)
                .flatMap(normalized -> getActive(PunishmentType.BANIP, ipPunishmentUuid(normalized)));
    }

    /** Resolves an IP-ban target argument (a literal IP or an online player's name) to a normalized address. */
    public Optional<String> resolveIpTarget(String targetArg) {
        // A valid IP literal always wins over a player name. Otherwise only an online player can
        // be resolved, so an offline player's address cannot be found here.
        Optional<String> literalIp = normalizeIp(targetArg);
        if (literalIp.isPresent()) return literalIp;
        return resolveIpOwner(targetArg).flatMap(player -> normalizeIp(player.getIpAddress()));
    }

    /**
     * Returns non-empty when an IP-ban must be refused before it's applied or revoked.
     * The reason is a message key under {@code banip.*}.
     *
     * Two independent checks:
     * <ol>
     *   <li>The player the IP was resolved from — if it is a Bedrock client and IP bans for
     *       Bedrock are not allowed, refuse.</li>
     *   <li>The address itself — refuse Geyser-protected addresses.</li>
     * </ol>
     */
    public Optional<String> ipBanRefusalReason(String normalizedIp, OnlinePlayer resolvedFrom) {
        // Without Geyser support, nothing is ever refused.
        if (geyser == null) return Optional.empty();
        // The Bedrock check applies only when the address came from a player; a literal IP passes
        // null and skips it.
        if (resolvedFrom != null && geyser.isBedrock(resolvedFrom.getUniqueId())
                && !geyser.allowIpBanForBedrock()) {
            return Optional.of("banip.bedrock-not-supported");
        }
        if (geyser.isProtectedAddress(normalizedIp)) {
            return Optional.of("banip.protected-address");
        }
        return Optional.empty();
    }

    public Optional<OnlinePlayer> resolveIpOwner(String targetArg) {
        // The exact name is tried first. Then each Geyser name variant is tried in order, and the
        // first online match is returned.
        Optional<OnlinePlayer> direct = platform.getOnlinePlayer(targetArg);
        if (direct.isPresent()) return direct;
        if (geyser == null) return Optional.empty();
        // Try the Geyser name variants of the argument.
        for (String candidate : geyser.nameCandidates(targetArg)) {
            Optional<OnlinePlayer> match = platform.getOnlinePlayer(candidate);
            if (match.isPresent()) return match;
        }
        return Optional.empty();
    }

    public Optional<String> normalizeIp(String ip) {
        return IpAddressUtil.normalize(ip);
    }

    public UUID ipPunishmentUuid(String normalizedIp) {
        return IpAddressUtil.punishmentUuid(normalizedIp);
    }

    public List<Punishment> history(UUID target, int page, int perPage) {
        // Pages are zero-based and become an offset: page 2 with perPage 10 reads rows 20 to 29.
        return repository.getHistory(target, perPage, page * perPage);
    }

    public List<Punishment> activeByType(PunishmentType type, int page, int perPage) {
        return repository.getActiveByType(type, perPage, page * perPage);
    }

    // ── ENFORCEMENT ────────────────────────────────────

    private void onPunishmentApplied(Punishment p, boolean local) {
        // IP bans can hit several players at once: kick every matching player already on this instance.
        if (p.getType() == PunishmentType.BANIP) {
            // For IP bans the target is a derived UUID rather than a player, so matching is done
            // by address, not by targetUuid.
            kickPlayersByIp(p);
        }
        // BAN / KICK: kick the target if online on this instance.
        if (p.getType() == PunishmentType.BAN || p.getType() == PunishmentType.KICK) {
            // The layout is rendered on the calling thread, and only the kick itself is passed to
            // platform.runSync.
            platform.getOnlinePlayer(p.getTargetUuid()).ifPresent(player -> {
                String layout = renderLayout(p);
                platform.runSync(() -> player.kick(layout));
            });
        }
        // MUTE / WARN: render the layout without prefix and send it to the target.
        if (p.getType() == PunishmentType.MUTE || p.getType() == PunishmentType.WARN) {
            platform.getOnlinePlayer(p.getTargetUuid()).ifPresent(player -> {
                List<String> rendered = messages.getList(p.getType().lowerName() + ".layout")
                        .stream()
                        .map(line -> messages.format(line, messages.punishmentPlaceholders(p)))
                        .toList();
                platform.runSync(() -> player.sendMessages(rendered));
            });
        }
        // Only the instance that applied the punishment notifies staff, so a punishment replayed
        // from Redis does not notify staff a second time.
        if (local) broadcastToStaff(p);
    }

    /** Kicks every player on this instance whose address equals the banned IP. */
    private void kickPlayersByIp(Punishment p) {
        // For IP bans the target name stores the banned address. isSameAddress is used for the
        // comparison rather than plain string equality.
        String bannedIp = p.getTargetName();
        String layout = renderLayout(p);
        for (OnlinePlayer player : platform.getOnlinePlayers()) {
            if (!IpAddressUtil.isSameAddress(bannedIp, player.getIpAddress())) continue;
            // Bedrock players are skipped unless IP bans for Bedrock are allowed.
            if (geyser != null && geyser.isBedrock(player.getUniqueId()) && !geyser.allowIpBanForBedrock()) continue;
            platform.runSync(() -> player.kick(layout));
        }
    }

    /**
     * Returns null for any type other than BAN, BANIP and MUTE. Every caller treats null as a type
     * with no cache.
     */
    private Map<UUID, Punishment> cacheFor(PunishmentType type) {
        return switch (type) {
            case BAN -> activeBans;
            case BANIP -> activeIpBans;
            case MUTE -> activeMutes;
            default -> null;
        };
    }

    /** Renders the translatable layout (lines joined by {@code \n}) used as the kick screen. */
    public String renderLayout(Punishment p) {
        // Example: a layout of lines a, b and c renders as "a\nb\nc" with no trailing newline, and
        // an empty layout renders as an empty string.
        List<String> layout = messages.getListSafe(p.getType().lowerName() + ".layout");
        Map<String, String> placeholders = messages.punishmentPlaceholders(p);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layout.size(); i++) {
            sb.append(messages.format(layout.get(i), placeholders));
            if (i < layout.size() - 1) sb.append('\n');
        }
        return sb.toString();
    }

    public void broadcastToStaff(Punishment p) {
        String notif = formatNotification(p);
        // The operator is not sent their own notification; a null operator excludes nobody. The
        // console always receives it.
        UUID exclude = p.getOperatorUuid();
        for (OnlinePlayer online : platform.getOnlinePlayers()) {
            if (exclude != null && online.getUniqueId().equals(exclude)) continue;
            if (!online.hasPermission("purplepunish.notify")) continue;
            online.sendMessage(notif);
        }
        platform.getConsole().sendMessage(notif);
    }

    public void broadcastRevokeToStaff(Punishment p, String unType) {
        String notif = formatRevokeNotification(p, unType);
        // Excludes the revoker rather than the original operator. unType is the message-key prefix
        // of the revoke command.
        UUID exclude = p.getRevokerUuid();
        for (OnlinePlayer online : platform.getOnlinePlayers()) {
            if (exclude != null && online.getUniqueId().equals(exclude)) continue;
            if (!online.hasPermission("purplepunish.notify")) continue;
            online.sendMessage(notif);
        }
        platform.getConsole().sendMessage(notif);
    }

    public String formatNotification(Punishment p) {
        return messages.formatWithPrefix(messages.raw(p.getType().lowerName() + ".success.notification"), messages.punishmentPlaceholders(p));
    }

    /**
     * Formats the operator-facing feedback for a newly applied punishment. Reads the optional
     * {@code <type>.success.feedback} key first and falls back to the staff-notification template
     * when it isn't defined.
     */
    public String formatFeedback(Punishment p) {
        String key = p.getType().lowerName() + ".success.feedback";
        String raw = messages.raw(key);
        // A missing key is detected either as null or as the key text returned unchanged; in both
        // cases the notification template is used instead.
        if (raw == null || raw.equals(key)) {
            raw = messages.raw(p.getType().lowerName() + ".success.notification");
        }
        return messages.formatWithPrefix(raw, messages.punishmentPlaceholders(p));
    }

    public String formatRevokeNotification(Punishment p, String unType) {
        return messages.formatWithPrefix(messages.raw(unType + ".success.notification"), messages.punishmentPlaceholders(p));
    }

    /** Feedback-aware sibling of {@link #formatRevokeNotification}; falls back to the notification template. */
    public String formatRevokeFeedback(Punishment p, String unType) {
        String key = unType + ".success.feedback";
        String raw = messages.raw(key);
        // Uses the same missing-key test as formatFeedback, applied to the revoke prefix.
        if (raw == null || raw.equals(key)) {
            raw = messages.raw(unType + ".success.notification");
        }
        return messages.formatWithPrefix(raw, messages.punishmentPlaceholders(p));
    }

    public MessageManager messages() {
        return messages;
    }

    private void publishNew(Punishment p) {
        if (redis == null || !redis.isEnabled()) return;
        // The id, the enum name and the UUID string are exactly the fields the NEW handler parses.
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", p.getId());
        payload.put("type", p.getType().name());
        payload.put("target", p.getTargetUuid().toString());
        redis.publish(RedisManager.EVENT_NEW, payload);
    }

    private void publishRevoke(Punishment p) {
        if (redis == null || !redis.isEnabled()) return;
        // Same fields as publishNew; the REVOKE handler reads only type and target and does not
        // use id.
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", p.getId());
        payload.put("type", p.getType().name());
        payload.put("target", p.getTargetUuid().toString());
        redis.publish(RedisManager.EVENT_REVOKE, payload);
    }

}
