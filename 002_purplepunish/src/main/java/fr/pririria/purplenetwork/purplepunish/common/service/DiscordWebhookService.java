/*
 * Turns a punishment or its revocation into a Discord embed and posts it to the configured webhook
 * without blocking the caller. sendPunishment and sendRevoke check that the webhook is enabled and
 * that the per-event switch under discord.events is not off. They then hand both building and
 * posting to platform.runAsync. The two builders share field, safeName, serverId and the same
 * thumbnail and footer layout. postEmbed wraps the single embed in a webhook payload and sends it
 * over HttpURLConnection, and it only logs failures, so an unreachable webhook never reaches the
 * caller.
 */
package fr.pririria.purplenetwork.purplepunish.common.service;

import fr.pririria.purplenetwork.purplepunish.common.config.ConfigManager;
import fr.pririria.purplenetwork.purplepunish.common.config.MessageManager;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;
import fr.pririria.purplenetwork.purplepunish.common.platform.PlatformAdapter;
import fr.pririria.purplenetwork.purplepunish.common.util.Colors;
import fr.pririria.purplenetwork.purplepunish.common.util.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Posts punishment and revocation embeds to a Discord webhook in a fire-and-forget fashion. */
public final class DiscordWebhookService {

    /**
     * Embed colours are sent as plain integers; 0xE74C3C, for example, is sent as 15158332.
     */
    private static final int COLOR_BAN = 0xE74C3C;
    private static final int COLOR_BANIP = 0x992D22;
    private static final int COLOR_MUTE = 0xF1C40F;
    private static final int COLOR_WARN = 0xF39C12;
    private static final int COLOR_KICK = 0x3498DB;
    private static final int COLOR_REVOKE = 0x28B463;
    private static final String CRAFATAR = "https://crafatar.com/avatars/%s?overlay&size=128";

    private final ConfigManager config;
    private final MessageManager messages;
    private final PlatformAdapter platform;
    private final Logger logger;
    private final Gson gson = new Gson();
    private final DateTimeFormatter iso = DateTimeFormatter.ISO_INSTANT;

    public DiscordWebhookService(ConfigManager config, MessageManager messages,
                                 PlatformAdapter platform, Logger logger) {
        this.config = config;
        this.messages = messages;
        this.platform = platform;
        this.logger = logger;
    }

    public boolean isEnabled() {
        // Both conditions matter: with the flag on and an empty URL, postEmbed would fail to build
        // the endpoint and only log a warning for every event.
        return config.getBoolean("discord.enabled", false)
                && !config.getString("discord.webhook-url", "").isEmpty();
    }

    public void sendPunishment(Punishment p) {
        if (!isEnabled()) return;
        String evt = p.getType().name().toLowerCase(Locale.ROOT);
        // The lower-cased type name forms the key, so a BAN checks discord.events.ban, and a
        // missing key defaults to sending.
        if (!config.getBoolean("discord.events." + evt, true)) return;
        // The embed is built inside the async task, so the Punishment is read on the worker thread
        // after this method has returned.
        platform.runAsync(() -> postEmbed(buildPunishmentEmbed(p)));
    }

    public void sendRevoke(Punishment p) {
        if (!isEnabled()) return;
        // Revocations use the same keys with an un prefix, so revoking a MUTE checks
        // discord.events.unmute.
        String evt = "un" + p.getType().name().toLowerCase(Locale.ROOT);
        if (!config.getBoolean("discord.events." + evt, true)) return;
        platform.runAsync(() -> postEmbed(buildRevokeEmbed(p)));
    }

    private JsonObject buildPunishmentEmbed(Punishment p) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", emoji(p.getType()) + " " + verb(p.getType()) + " " + safeName(p.getTargetName()));
        embed.addProperty("color", colorFor(p.getType()));
        // ISO_INSTANT prints the start time in UTC as an ISO-8601 instant ending in Z.
        embed.addProperty("timestamp", iso.format(p.getStartDate().atOffset(ZoneOffset.UTC)));

        JsonArray fields = new JsonArray();
        // For BANIP embeds the target is labelled as an IP address instead of a player.
        fields.add(field(p.getType() == PunishmentType.BANIP ? "IP address" : "Player",
                "`" + safeName(p.getTargetName()) + "`", true));
        fields.add(field("Operator",
                "`" + safeName(p.getOperatorName() != null ? p.getOperatorName() : messages.consoleDisplay()) + "`", true));
        // Types that cannot carry a duration show their type name in this slot, so every embed has
        // the same number of inline fields before Reason.
        if (p.getType().canHaveDuration()) {
            String dur = p.isPermanent() ? "Permanent" : TimeUtil.formatSimple(p.getDurationMillis());
            fields.add(field("Duration", "`" + dur + "`", true));
        } else {
            fields.add(field("Type", "`" + p.getType().name() + "`", true));
        }
        // Colour codes are stripped so the reason reads as plain text inside the code block.
        fields.add(field("Reason", "```\n" + Colors.stripColor(p.getReason()) + "\n```", false));
        fields.add(field("Punishment ID", "`#" + p.getId() + "`", true));
        fields.add(field("Server", "`" + serverId() + "`", true));
        embed.add("fields", fields);

        // The avatar is looked up by player UUID, so it is left out when no UUID is known and for
        // every BANIP.
        if (p.getTargetUuid() != null && p.getType() != PunishmentType.BANIP) {
            JsonObject thumb = new JsonObject();
            thumb.addProperty("url", String.format(CRAFATAR, p.getTargetUuid()));
            embed.add("thumbnail", thumb);
        }

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "PurplePunish • " + serverId());
        embed.add("footer", footer);
        return embed;
    }

    private JsonObject buildRevokeEmbed(Punishment p) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "✅ Revoked " + p.getType().name().toLowerCase(Locale.ROOT)
                + " of " + safeName(p.getTargetName()));
        embed.addProperty("color", COLOR_REVOKE);
        // When there is no revoke date, the current time is used instead.
        embed.addProperty("timestamp", iso.format((p.getRevokeDate() != null ? p.getRevokeDate()
                : Instant.now()).atOffset(ZoneOffset.UTC)));

        JsonArray fields = new JsonArray();
        fields.add(field(p.getType() == PunishmentType.BANIP ? "IP address" : "Player",
                "`" + safeName(p.getTargetName()) + "`", true));
        fields.add(field("Revoked by",
                "`" + safeName(p.getRevokerName() != null ? p.getRevokerName() : messages.consoleDisplay()) + "`", true));
        fields.add(field("Original ID", "`#" + p.getId() + "`", true));
        fields.add(field("Original reason", "```\n" + Colors.stripColor(p.getReason()) + "\n```", false));
        fields.add(field("Server", "`" + serverId() + "`", true));
        embed.add("fields", fields);

        if (p.getTargetUuid() != null && p.getType() != PunishmentType.BANIP) {
            JsonObject thumb = new JsonObject();
            thumb.addProperty("url", String.format(CRAFATAR, p.getTargetUuid()));
            embed.add("thumbnail", thumb);
        }
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "PurplePunish • " + serverId());
        embed.add("footer", footer);
        return embed;
    }

    private void postEmbed(JsonObject embed) {
        try {
            String url = config.getString("discord.webhook-url", "");
            JsonObject payload = new JsonObject();
            // The username and the optional avatar_url override the webhook's default name and
            // picture for this message.
            payload.addProperty("username", config.getString("discord.username", "PurplePunish"));
            String avatar = config.getString("discord.avatar-url", "");
            if (!avatar.isEmpty()) payload.addProperty("avatar_url", avatar);
            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            payload.add("embeds", embeds);

            byte[] body = gson.toJson(payload).getBytes(StandardCharsets.UTF_8);
            // Going through URI makes a malformed URL throw here, and the catch below logs it.
            URL endpoint = new URI(url).toURL();
            HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // These two limits bound how long a worker thread can wait on a slow webhook: 5 s to
            // connect and 5 s per read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("User-Agent", "PurplePunish/1.0");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Reading the response code completes the request; only codes of 300 and above are
            // logged, so every 2xx reply counts as success.
            int code = conn.getResponseCode();
            if (code >= 300) {
                logger.log(Level.WARNING, "Discord webhook returned HTTP " + code);
            }
            conn.disconnect();
        } catch (Exception ex) {
            // Only the exception message is logged, without the stack trace.
            logger.log(Level.WARNING, "Failed to send Discord webhook: " + ex.getMessage());
        }
    }

    private JsonObject field(String name, String value, boolean inline) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("value", value == null ? "-" : value);
        f.addProperty("inline", inline);
        return f;
    }

    private String emoji(PunishmentType t) {
        // A switch expression without a default must cover every PunishmentType, so adding a type
        // stops compilation here and in verb and colorFor until it is handled.
        return switch (t) {
            case BAN -> "🔨";
            case BANIP -> "IP";
            case MUTE -> "🔇";
            case WARN -> "⚠️";
            case KICK -> "👢";
        };
    }

    private String verb(PunishmentType t) {
        return switch (t) {
            case BAN -> "Banned";
            case BANIP -> "IP banned";
            case MUTE -> "Muted";
            case WARN -> "Warned";
            case KICK -> "Kicked";
        };
    }

    private int colorFor(PunishmentType t) {
        return switch (t) {
            case BAN -> COLOR_BAN;
            case BANIP -> COLOR_BANIP;
            case MUTE -> COLOR_MUTE;
            case WARN -> COLOR_WARN;
            case KICK -> COLOR_KICK;
        };
    }

    private String serverId() {
        // The discord.server-id lookup runs first and its result is passed as the default for
        // redis.server-id.
        return config.getString("redis.server-id",
                config.getString("discord.server-id", "default"));
    }

    private String safeName(String name) {
        // Null names appear as -Unknown- rather than as the text null.
        return name == null ? "-Unknown-" : name;
    }
}
