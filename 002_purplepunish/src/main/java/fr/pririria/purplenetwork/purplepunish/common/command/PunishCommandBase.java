/*
 * Implements the ban, IP-ban, mute, warn and kick commands as one flow whose branches depend only
 * on the punishment type. The execute method splits the arguments into target, optional duration
 * and reason on the calling thread, then hands the rest to the platform's async runner. Player
 * targets are resolved through the lookup service's futures, checked for online state or an
 * existing active punishment, and recorded through the punishment service. IP targets take a
 * separate synchronous path with its own refusal and conflict checks. Tab completion applies the
 * same duration-or-reason rule as execute, so suggestions line up with how the command will be
 * parsed.
 */
package fr.pririria.purplenetwork.purplepunish.common.command;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.config.ReasonManager;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentBuilder;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;
import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;
import fr.pririria.purplenetwork.purplepunish.common.platform.OnlinePlayer;
import fr.pririria.purplenetwork.purplepunish.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Shared behavior for the punishment-issuing commands (ban / banip / mute / warn / kick): target
 * resolution and validation, duration and reason parsing, conflict and online-state checks,
 * tab-completion, and reason auto-fill, driven entirely by the {@link PunishmentType}.
 */
public abstract class PunishCommandBase extends AbstractCommand {

    /**
     * Chooses every branch in this class: whether a duration is parsed, which message keys are
     * used and which extra checks run.
     */
    protected final PunishmentType type;

    /**
     * The description is derived from the enum name, so a BAN command reads "Punish a player
     * (BAN)".
     */
    protected PunishCommandBase(PurplePunishCore core, String name, PunishmentType type, String permission, List<String> aliases) {
        super(core, name, permission, "Punish a player (" + type.name() + ")", aliases);
        this.type = type;
    }

    @Override
    public void execute(Audience sender, String[] args) {
        if (!checkPermission(sender)) {
            return;
        }
        // At least a target and one more word are required; the usage text is looked up under the
        // type's lowercase name plus ".usage".
        if (args.length < 2) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw(type.lowerName() + ".usage"), Map.of()));
            return;
        }
        String targetArg = args[0];
        long durationMillis = 0L;
        String reason;
        // Only types that can carry a duration parse one; the others always take the reason right after
        // the target, even if it starts with something that looks like a duration (e.g. "2v2 toxic").
        long parsed = type.canHaveDuration() ? TimeUtil.parseDuration(args[1]) : -1L;
        // When args[1] parses as a duration, the reason starts at args[2]; otherwise args[1] is
        // already the first reason word.
        if (type.canHaveDuration() && parsed >= 0L) {
            durationMillis = parsed;
            // A duration with nothing after it, such as a target followed only by a duration, has
            // no reason and is rejected with the usage message.
            if (args.length < 3) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw(type.lowerName() + ".usage"), Map.of()));
                return;
            }
            reason = joinArgs(args, 2);
        } else {
            // When no duration was typed, a reason that exactly matches a configured reason
            // (ignoring case) can supply that reason's default duration; otherwise durationMillis
            // stays 0.
            reason = joinArgs(args, 1);
            if (type.canHaveDuration()) {
                Optional<ReasonManager.ReasonEntry> matched = matchReason(reason);
                if (matched.isPresent() && matched.get().hasDefaultDuration()) {
                    durationMillis = matched.get().defaultDurationMillis();
                }
            }
        }

        // The lambda below can only capture effectively final locals, so the values settled by the
        // branches above are copied here.
        final long finalDuration = durationMillis;
        final String finalReason = reason;

        // Resolution and storage run off the calling thread, and every reply to the sender is sent
        // from that async work.
        core.platform().runAsync(() -> resolveAndPunish(sender, targetArg, finalReason, finalDuration));
    }

    /**
     * IP bans are branched off before the player lookup because their target is an address rather
     * than a name.
     */
    private void resolveAndPunish(Audience sender, String targetArg, String reason, long durationMillis) {
        // IP bans target an address, not a player, and are handled separately.
        if (type == PunishmentType.BANIP) {
            resolveAndPunishIp(sender, targetArg, reason, durationMillis);
            return;
        }

        // Failures in the lookup or in the body below fall through to the exceptionally handler,
        // which logs them and shows the generic error.
        core.lookup().lookupUuid(targetArg).thenAccept(opt -> {
            if (opt.isEmpty()) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.not-found.player"), Map.of("TARGET", targetArg)));
                return;
            }
            UUID targetUuid = opt.get();
            // Blocks the callback on the name lookup and falls back to the typed argument, so the
            // stored name is the canonical one when it is known.
            String targetName = core.lookup().lookupName(targetUuid).join().orElse(targetArg);

            // Kicks only make sense for players currently on the server.
            if (type == PunishmentType.KICK) {
                Optional<OnlinePlayer> online = core.platform().getOnlinePlayer(targetUuid);
                if (online.isEmpty()) {
                    sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw(type.lowerName() + ".must-be-online"), Map.of("TARGET", targetArg)));
                    return;
                }
            }

            // Only one active BAN and one active MUTE per player; warnings and kicks may stack.
            if (type == PunishmentType.BAN || type == PunishmentType.MUTE) {
                Optional<Punishment> existing = core.punishments().getActive(type, targetUuid);
                if (existing.isPresent()) {
                    sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw(type.lowerName() + ".conflicting"), Map.of("TARGET", targetArg)));
                    return;
                }
            }

            // The console has no UUID, so it is recorded with a null operator UUID and the
            // configured console display name.
            UUID operatorUuid = sender.isPlayer() ? sender.getUniqueId() : null;
            String operatorName = sender.isPlayer() ? sender.getName() : core.messages().consoleDisplay();

            PunishmentBuilder builder = new PunishmentBuilder()
                    .type(type)
                    .target(targetUuid, targetName)
                    .operator(operatorUuid, operatorName)
                    .reason(reason)
                    .duration(durationMillis);

            // The punishment service builds and applies the record; the sender then receives its
            // formatted feedback.
            Punishment p = core.punishments().apply(builder);
            sender.sendMessage(core.punishments().formatFeedback(p));
        }).exceptionally(ex -> {
            core.logger().log(Level.SEVERE, "[PurplePunish] Failed to " + type.lowerName() + " " + targetArg, ex);
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.unknown-error"), Map.of()));
            return null;
        });
    }

    /**
     * BANIP resolution: resolve the target to an IP, check it against the refusal rules, then record
     * the punishment against the IP's placeholder UUID.
     */
    private void resolveAndPunishIp(Audience sender, String targetArg, String reason, long durationMillis) {
        // The typed target must resolve to an address, or the command stops with
        // "banip.not-found".
        Optional<String> normalized = core.punishments().resolveIpTarget(targetArg);
        if (normalized.isEmpty()) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("banip.not-found"), Map.of("TARGET", targetArg)));
            return;
        }
        String ip = normalized.get();

        Optional<OnlinePlayer> owner = core.punishments().resolveIpOwner(targetArg);
        // The refusal value is itself a message key, which is looked up and formatted with both
        // the typed target and the resolved IP.
        Optional<String> refusal = core.punishments().ipBanRefusalReason(ip, owner.orElse(null));
        if (refusal.isPresent()) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw(refusal.get()),
                    Map.of("TARGET", targetArg, "IP", ip)));
            return;
        }

        // Each IP maps to a placeholder UUID, so IP bans go through the same per-UUID
        // active-punishment lookup as player bans; the stored target name is the IP itself.
        UUID targetUuid = core.punishments().ipPunishmentUuid(ip);
        Optional<Punishment> existing = core.punishments().getActive(PunishmentType.BANIP, targetUuid);
        if (existing.isPresent()) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("banip.conflicting"), Map.of("TARGET", ip)));
            return;
        }

        UUID operatorUuid = sender.isPlayer() ? sender.getUniqueId() : null;
        String operatorName = sender.isPlayer() ? sender.getName() : core.messages().consoleDisplay();

        PunishmentBuilder builder = new PunishmentBuilder()
                .type(PunishmentType.BANIP)
                .target(targetUuid, ip)
                .operator(operatorUuid, operatorName)
                .reason(reason)
                .duration(durationMillis);

        Punishment p = core.punishments().apply(builder);
        sender.sendMessage(core.punishments().formatFeedback(p));
    }

    /**
     * Matches the whole reason text only, so "spam" does not match a configured "spam bots"; when
     * several entries are equal ignoring case, the first one wins.
     */
    private Optional<ReasonManager.ReasonEntry> matchReason(String reason) {
        return core.reasons().getReasons(type).stream()
                .filter(r -> r.text().equalsIgnoreCase(reason))
                .findFirst();
    }

    @Override
    public List<String> tabComplete(Audience sender, String[] args) {
        if (args.length == 0) {
            return List.of();
        }
        // For the first argument, suggestions are online names (plus IPs for BANIP), filtered by a
        // case-insensitive prefix and sorted.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return targetSuggestions().stream()
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .sorted()
                    .collect(Collectors.toList());
        }

        List<String> suggestions = new ArrayList<>();

        // Only types that can carry a duration have a duration argument; the others always jump
        // straight to the reason.
        int reasonStart;
        if (type.canHaveDuration()) {
            // While the second argument is being typed, it may become either a duration or the
            // first reason word, so fixed duration presets are offered and reasonStart is also set
            // to 1 to add reason matches.
            if (args.length == 2) {
                String partial = args[1].toLowerCase();
                for (String s : List.of("1h", "1d", "7d", "30d", "perm")) {
                    if (s.startsWith(partial)) {
                        suggestions.add(s);
                    }
                }
                reasonStart = 1;
            } else {
                // Once a third argument exists, the same test as execute decides whether args[1]
                // was a duration and therefore not part of the reason.
                reasonStart = (TimeUtil.parseDuration(args[1]) >= 0L) ? 2 : 1;
            }
        } else {
            reasonStart = 1;
        }

        if (args.length - 1 < reasonStart) {
            return suggestions;
        }

        // Rebuilds the reason typed so far with single spaces so it can be prefix-matched against
        // the configured reason texts.
        StringBuilder typedBuilder = new StringBuilder();
        for (int i = reasonStart; i < args.length; i++) {
            if (i > reasonStart) {
                typedBuilder.append(' ');
            }
            typedBuilder.append(args[i]);
        }
        String typed = typedBuilder.toString();
        String typedLower = typed.toLowerCase();

        // Auto-fill the remainder of each matching reason, preserving what is already on the command line.
        String currentToken = args[args.length - 1];
        // The client replaces only the last token, so each suggestion must start where that token
        // begins. For example, with args[1] a duration and reason args "spam", "bo", typed is
        // "spam bo", the offset is 7 - 2 = 5, and "spam bots" yields "bots".
        int currentTokenStart = typed.length() - currentToken.length();

        for (ReasonManager.ReasonEntry r : core.reasons().getReasons(type)) {
            String reason = r.text();
            if (!reason.toLowerCase().startsWith(typedLower)) {
                continue;
            }
            String suggestion = reason.substring(currentTokenStart);
            // Two reasons can share the same remainder, and a remainder can also equal a duration
            // preset, so duplicates are skipped.
            if (!suggestions.contains(suggestion)) {
                suggestions.add(suggestion);
            }
        }
        return suggestions;
    }

    private Collection<String> playerNames() {
        return core.platform().getOnlinePlayers().stream().map(Audience::getName).toList();
    }

    /**
     * BANIP suggests both online player names and their normalized IP addresses.
     */
    private Collection<String> targetSuggestions() {
        if (type != PunishmentType.BANIP) {
            return playerNames();
        }
        // The LinkedHashSet drops repeats, such as players sharing one address; addresses that
        // fail normalization are left out.
        Set<String> suggestions = new LinkedHashSet<>();
        for (OnlinePlayer player : core.platform().getOnlinePlayers()) {
            suggestions.add(player.getName());
            core.punishments().normalizeIp(player.getIpAddress()).ifPresent(suggestions::add);
        }
        return suggestions;
    }
}
