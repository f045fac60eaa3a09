/*
 * Copies users, homes, warps, saved player positions and unexpired cooldowns from an external
 * homes database, an SQLite file or a MySQL server chosen in the config, into the plugin's own
 * database. run allows one import at a time through an atomic flag and hands importAll to a
 * background task. importAll first loads every position_data and saved_positions row into memory
 * maps keyed by source id, so that homes and warps can resolve their location by id; it then reads
 * users, homes, warps and cooldowns in that order. Data already in the target is kept: existing
 * users are not re-imported, names that clash case-insensitively are skipped and stored user
 * positions are not overwritten.
 */
package fr.pririria.purplenetwork.purpletravel.importer;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.SavedUser;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;
import fr.pririria.purplenetwork.purpletravel.model.Warp;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.file.FileConfiguration;

public class HuskHomesImporter {

    /**
     * Holds the number of rows actually written to the target, not the number read; seconds is the
     * elapsed whole seconds, floored at 1.
     */
    public record Result(int users, int homes, int warps, int cooldowns, long seconds) {
    }

    /**
     * Keeps one saved_positions row in memory; homes and warps take their name, description and
     * timestamp from it, then look up their coordinates through positionId.
     */
    private record SavedPositionRow(long positionId, String name, String description, Instant timestamp) {
    }

    /**
     * Fallback pattern for timestamps that are stored as text; readInstant drops any 'T' separator
     * and fractional seconds before parsing with it.
     */
    private static final DateTimeFormatter HUSK_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final PurpleTravel plugin;
    /**
     * Set by run when an import starts and cleared when its future completes; isRunning reports
     * it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public HuskHomesImporter(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * compareAndSet lets only one caller start an import; a concurrent call gets a future that has
     * already failed, instead of a second import over the same data.
     */
    public CompletableFuture<Result> run() {
        if (!this.running.compareAndSet(false, true)) {
            return CompletableFuture.failedFuture(new IllegalStateException("Import already running"));
        }
        // The import runs off the main thread. The flag is cleared on the main executor, on success
        // and on failure, and the outcome is handed on from there, so follow-up stages without
        // their own executor run on the main thread, whether the import failed or not.
        return this.plugin.supplyAsync(this::importAll)
                .whenCompleteAsync((result, error) -> this.running.set(false), this.plugin.getMainExecutor());
    }

    /**
     * The order of the passes matters: homes and warps resolve ids through the two maps built
     * first, homes need knownUsers to check their owner, and user positions are collected during
     * the user pass but written only after warps. All queries share one source connection, which
     * try-with-resources closes; an SQLException from any query propagates and fails the future.
     */
    private Result importAll() throws Exception {
        long start = System.currentTimeMillis();
        FileConfiguration config = this.plugin.getConfig();
        // The prefix is pasted in front of every table name, so the default yields tables such as
        // huskhomes_position_data and huskhomes_users.
        String prefix = config.getString("import.huskhomes.table_prefix", "huskhomes_");

        try (Connection src = openSource()) {
            this.plugin.getLogger().info("[Import] Connected to the HuskHomes database.");

            Map<Long, Position> positions = new HashMap<>();
            try (PreparedStatement statement = src.prepareStatement(
                    "SELECT id, x, y, z, yaw, pitch, world_name, world_uuid, server_name FROM " + prefix + "position_data");
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // A missing or malformed world_uuid leaves the UUID null; the position is
                    // still kept with its world name.
                    UUID worldUuid = null;
                    try {
                        String raw = rs.getString("world_uuid");
                        if (raw != null) {
                            worldUuid = UUID.fromString(raw);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                    // Keyed by the source id; a repeated id replaces the earlier entry.
                    positions.put(rs.getLong("id"), new Position(rs.getDouble("x"), rs.getDouble("y"),
                            rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch"),
                            rs.getString("world_name"), worldUuid, rs.getString("server_name")));
                }
            }
            this.plugin.getLogger().info("[Import] " + positions.size() + " positions read.");

            Map<Long, SavedPositionRow> savedPositions = new HashMap<>();
            try (PreparedStatement statement = src.prepareStatement(
                    "SELECT id, position_id, name, description, timestamp FROM " + prefix + "saved_positions");
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // Blank descriptions become null; the timestamp is null when it cannot be
                    // read, and homes and warps then use the current time instead.
                    savedPositions.put(rs.getLong("id"), new SavedPositionRow(rs.getLong("position_id"),
                            rs.getString("name"), emptyToNull(rs.getString("description")),
                            readInstant(rs, "timestamp")));
                }
            }

            int users = 0;
            Map<UUID, String> knownUsers = new HashMap<>();
            // Each array holds the last, offline and respawn position ids, in the same order as
            // the types array used later. getLong returns 0 for SQL NULL, so getObject is checked
            // first and NULL is stored as -1, which cannot be mistaken for a real id 0.
            Map<UUID, long[]> userPositionIds = new HashMap<>();
            try (PreparedStatement statement = src.prepareStatement(
                    "SELECT uuid, username, last_position, offline_position, respawn_position, home_slots, ignoring_requests FROM " + prefix + "users");
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    UUID uuid;
                    try {
                        uuid = UUID.fromString(rs.getString("uuid"));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    String username = rs.getString("username");
                    // Every user with a valid UUID is recorded here, including users already in
                    // the target, so their homes and positions are still imported.
                    knownUsers.put(uuid, username);
                    userPositionIds.put(uuid, new long[]{
                            rs.getObject("last_position") == null ? -1 : rs.getLong("last_position"),
                            rs.getObject("offline_position") == null ? -1 : rs.getLong("offline_position"),
                            rs.getObject("respawn_position") == null ? -1 : rs.getLong("respawn_position")});
                    // Only users missing from the target are written and counted.
                    if (this.plugin.getDatabase().getUser(uuid).isEmpty()) {
                        this.plugin.getDatabase().importUser(new SavedUser(uuid, username,
                                rs.getInt("home_slots"), rs.getBoolean("ignoring_requests")));
                        users++;
                    }
                }
            }
            this.plugin.getLogger()
                    .info("[Import] " + users + " new users imported (" + knownUsers.size() + " read).");

            int homes = 0;
            Map<UUID, Set<String>> existingHomeNames = new HashMap<>();
            try (PreparedStatement statement = src.prepareStatement(
                    "SELECT uuid, saved_position_id, owner_uuid, public FROM " + prefix + "homes");
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    UUID ownerUuid;
                    UUID homeUuid;
                    try {
                        ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
                        homeUuid = UUID.fromString(rs.getString("uuid"));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    // A home is dropped without a log entry when its saved position, its owner
                    // among the source users, or its coordinates cannot be found.
                    SavedPositionRow saved = savedPositions.get(rs.getLong("saved_position_id"));
                    if (saved == null) {
                        continue;
                    }
                    if (!knownUsers.containsKey(ownerUuid)) {
                        continue; // owner not among the source users: skip
                    }
                    Position position = positions.get(saved.positionId());
                    if (position == null) {
                        continue;
                    }

                    // Loads the owner's existing home names, lowercased, the first time that owner
                    // appears, and caches them for later rows. A failed lookup leaves the set
                    // empty, so names are then checked only against this import.
                    Set<String> names = existingHomeNames.computeIfAbsent(ownerUuid, owner -> {
                        Set<String> set = new HashSet<>();
                        try {
                            this.plugin.getDatabase().getHomes(owner)
                                    .forEach(home -> set.add(home.getName().toLowerCase(Locale.ROOT)));
                        } catch (SQLException ignored) {
                        }
                        return set;
                    });

                    String name = sanitizeName(saved.name());
                    // The set also receives each imported name, so source homes that collide after
                    // sanitizing keep only the first; for example "My Home" and "my_home" both
                    // reduce to "my_home", and the second is skipped.
                    if (name == null || !names.add(name.toLowerCase(Locale.ROOT))) {
                        continue; // name taken or invalid: skip
                    }

                    // The same instant is used for both the created and the updated time.
                    Instant created = saved.timestamp() == null ? Instant.now() : saved.timestamp();
                    this.plugin.getDatabase().importHome(new Home(homeUuid, ownerUuid,
                            knownUsers.get(ownerUuid), name, saved.description(), position,
                            rs.getBoolean("public"), created, created));
                    homes++;
                }
            }
            this.plugin.getLogger().info("[Import] " + homes + " homes imported.");

            int warps = 0;
            // Warp names are global, so all existing names are loaded once up front; if that
            // lookup fails, only clashes within this import are caught.
            Set<String> existingWarps = new HashSet<>();
            try {
                this.plugin.getDatabase().getWarps()
                        .forEach(warp -> existingWarps.add(warp.getName().toLowerCase(Locale.ROOT)));
            } catch (SQLException ignored) {
            }
            try (PreparedStatement statement = src.prepareStatement(
                    "SELECT uuid, saved_position_id FROM " + prefix + "warps");
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    SavedPositionRow saved = savedPositions.get(rs.getLong("saved_position_id"));
                    if (saved == null) {
                        continue;
                    }
                    Position position = positions.get(saved.positionId());
                    if (position == null) {
                        continue;
                    }
                    String name = sanitizeName(saved.name());
                    if (name == null || !existingWarps.add(name.toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    // Unlike homes, a warp with an unreadable UUID is kept under a new random one
                    // instead of being skipped.
                    UUID warpUuid;
                    try {
                        warpUuid = UUID.fromString(rs.getString("uuid"));
                    } catch (IllegalArgumentException e) {
                        warpUuid = UUID.randomUUID();
                    }
                    Instant created = saved.timestamp() == null ? Instant.now() : saved.timestamp();
                    this.plugin.getDatabase().importWarp(new Warp(warpUuid, name, saved.description(),
                            position, created, created));
                    warps++;
                }
            }
            this.plugin.getLogger().info("[Import] " + warps + " warps imported.");

            // User last/offline/respawn positions
            String[] types = {"LAST", "OFFLINE", "RESPAWN"};
            // The index i matches types[i] with the i-th id in the array. Only positions the
            // target has not stored yet are written, ids missing from the map are ignored, and
            // these writes are not counted in Result.
            for (Map.Entry<UUID, long[]> entry : userPositionIds.entrySet()) {
                for (int i = 0; i < types.length; i++) {
                    long positionId = entry.getValue()[i];
                    if (positionId < 0) {
                        continue;
                    }
                    Position position = positions.get(positionId);
                    if (position != null && this.plugin.getDatabase().getUserPosition(entry.getKey(), types[i]).isEmpty()) {
                        this.plugin.getDatabase().setUserPosition(entry.getKey(), types[i], position);
                    }
                }
            }

            // Active cooldowns
            int cooldowns = 0;
            try (PreparedStatement statement = src.prepareStatement(
                    "SELECT player_uuid, type, end_timestamp FROM " + prefix + "user_cooldowns");
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // Unreadable end times and end times earlier than the current instant, checked
                    // again for each row, are dropped, so only cooldowns still running are carried
                    // over.
                    Instant end = readInstant(rs, "end_timestamp");
                    if (end == null || end.isBefore(Instant.now())) {
                        continue;
                    }
                    UUID uuid;
                    try {
                        uuid = UUID.fromString(rs.getString("player_uuid"));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    // Cooldown types with no mapping are skipped; players are not checked against
                    // the source users here.
                    TransactionAction action = mapCooldownType(rs.getString("type"));
                    if (action == null) {
                        continue;
                    }
                    this.plugin.getDatabase().setCooldown(uuid, action, end);
                    cooldowns++;
                }
            }
            this.plugin.getLogger().info("[Import] " + cooldowns + " active cooldowns imported.");

            // Elapsed time is truncated to whole seconds and floored at 1: 2500 ms gives 2 and 300
            // ms gives 0, which becomes 1.
            long seconds = Math.max(1, (System.currentTimeMillis() - start) / 1000);
            return new Result(users, homes, warps, cooldowns, seconds);
        }
    }

    private Connection openSource() throws SQLException {
        FileConfiguration config = this.plugin.getConfig();
        String type = config.getString("import.huskhomes.type", "SQLITE").toUpperCase(Locale.ROOT);
        if (type.equals("MYSQL")) {
            String host = config.getString("import.huskhomes.mysql.host", "localhost");
            int port = config.getInt("import.huskhomes.mysql.port", 3306);
            String database = config.getString("import.huskhomes.mysql.database", "huskhomes");
            String parameters = config.getString("import.huskhomes.mysql.parameters", "?useSSL=false");
            return DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database + parameters,
                    config.getString("import.huskhomes.mysql.username", "root"),
                    config.getString("import.huskhomes.mysql.password", ""));
        }
        String path = config.getString("import.huskhomes.sqlite_file", "plugins/HuskHomes/HuskHomesData.db");
        File file = new File(path);
        // A relative path is resolved against the server's world container, not the process
        // working directory.
        if (!file.isAbsolute()) {
            file = new File(this.plugin.getServer().getWorldContainer(), path);
        }
        // Checking for the file first makes a wrong path fail the import with a clear message,
        // instead of letting the SQLite driver open a new, empty database.
        if (!file.exists()) {
            throw new SQLException("HuskHomes SQLite file not found: " + file.getAbsolutePath());
        }
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    /**
     * Tries the driver's own timestamp conversion first. If that throws or returns null, reads the
     * column as text, replaces 'T' with a space, cuts everything from the first '.', and parses
     * the rest with HUSK_DATE in the system default zone. Blank text or any parse failure yields
     * null.
     */
    private Instant readInstant(ResultSet rs, String column) {
        try {
            Timestamp timestamp = rs.getTimestamp(column);
            if (timestamp != null) {
                return timestamp.toInstant();
            }
        } catch (SQLException ignored) {
        }
        try {
            String raw = rs.getString(column);
            if (raw == null || raw.isBlank()) {
                return null;
            }
            return LocalDateTime.parse(raw.replace('T', ' ').split("\\.")[0], HUSK_DATE)
                    .atZone(ZoneId.systemDefault()).toInstant();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Matching ignores case and accepts "rtp" and "back" as aliases; null or unknown types return
     * null, which importAll treats as a row to skip.
     */
    private TransactionAction mapCooldownType(String type) {
        if (type == null) {
            return null;
        }
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "random_teleport", "rtp" -> TransactionAction.RANDOM_TELEPORT;
            case "back_command", "back" -> TransactionAction.BACK_COMMAND;
            case "home_teleport" -> TransactionAction.HOME_TELEPORT;
            case "warp_teleport" -> TransactionAction.WARP_TELEPORT;
            case "spawn_teleport" -> TransactionAction.SPAWN_TELEPORT;
            case "send_teleport_request" -> TransactionAction.SEND_TELEPORT_REQUEST;
            default -> null;
        };
    }

    /**
     * Trims the name, replaces every character other than ASCII letters, digits, '_' and '-' with
     * '_', and keeps at most the first 16 characters; for example " Base #1 " becomes "Base__1".
     */
    private String sanitizeName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String cleaned = name.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        if (cleaned.length() > 16) {
            cleaned = cleaned.substring(0, 16);
        }
        return cleaned.isBlank() ? null : cleaned;
    }

    /**
     * Strings of only whitespace count as empty, as well as "".
     */
    private static String emptyToNull(String input) {
        return input == null || input.isBlank() ? null : input;
    }
}
