/*
 * Stores and loads a teleport plugin's data over pooled JDBC connections: players, homes, warps,
 * named per-player locations, action cooldowns and one pending teleport per player. Nearly every
 * public method borrows its own connection, builds statements through sql() so that the %p% marker
 * becomes the configured table prefix, and closes everything with try-with-resources. Coordinates
 * live in a shared positions table that homes, warps, user_positions and teleports reference by
 * position_id. A create therefore inserts the position row first to get its generated id, and a
 * delete reads position_id, removes the owning row and then the position row. A concrete backend
 * must set dataSource in initialize() before any other call, and reads rebuild positions from
 * p_-prefixed column aliases via mapPosition.
 */
package fr.pririria.purplenetwork.purpletravel.database;

import com.zaxxer.hikari.HikariDataSource;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.model.PendingTeleport;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.SavedUser;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;
import fr.pririria.purplenetwork.purpletravel.model.Warp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The storage abstraction every backend implements.
 *
 * <p>All SQL goes through {@link #sql(String)} to substitute the configured table
 * prefix, and every method is blocking.
 */
public abstract class Database {

    /** The owning plugin. */
    protected final PurpleTravel plugin;
    /** The underlying pool, set by the concrete backend's {@code initialize()}. */
    protected HikariDataSource dataSource;

    /**
     * Only the plugin is stored here; dataSource stays null until the subclass's initialize()
     * assigns it, which is why close() checks for null.
     */
    protected Database(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    /** Open the pool and create the schema. */
    public abstract void initialize() throws SQLException;

    /** The backend schema, with {@code %p%} placeholders for table prefixes. */
    protected abstract String[] getSchema();

    /** Human-readable backend id. */
    public abstract String getType();

    /** The configured table prefix. */
    protected String prefix() {
        // Read from the settings on every call rather than cached, so each statement uses whatever
        // prefix the settings hold at that moment.
        return this.plugin.getSettings().getTablePrefix();
    }

    /** Substitute the configured table prefix into a statement template. */
    protected String sql(final String statement) {
        // Every occurrence is replaced, so a join template naming %p%homes and %p%positions gets
        // the prefix on both; with prefix "pt_", "%p%users" becomes "pt_users".
        return statement.replace("%p%", prefix());
    }

    /** Borrow a connection from the pool. Callers must close it. */
    protected Connection getConnection() throws SQLException {
        // Requires initialize() to have assigned dataSource first; every caller here closes the
        // connection through try-with-resources.
        return this.dataSource.getConnection();
    }

    /** Create every table if it does not already exist. */
    protected void createTables() throws SQLException {
        // One connection and one Statement run all DDL in getSchema order, so a later statement
        // can rely on a table an earlier one created; the first failing statement throws and the
        // rest are not run.
        try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
            for (final String ddl : getSchema()) {
                st.execute(sql(ddl));
            }
        }
    }

    /** Close the pool. Safe to call more than once. */
    public void close() {
        // The null check lets close() run even when initialize() never assigned a pool.
        if (this.dataSource != null) {
            this.dataSource.close();
        }
    }

    /**
     * A round-trip query to measure database latency. Returns the duration in
     * milliseconds, or {@code -1} when the database did not answer.
     */
    public long ping() {
        // The clock starts before the connection is borrowed, so the figure includes waiting on
        // the pool as well as the query round trip.
        final long start = System.nanoTime();
        try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
            st.execute("SELECT 1");
            // Integer division truncates to whole milliseconds: 2,700,000 ns reports 2, and any
            // round trip under 1 ms reports 0.
            return (System.nanoTime() - start) / 1_000_000L;
        }
        catch (final SQLException e) {
            // Any SQLException, including failure to obtain a connection, is reported as -1
            // instead of being thrown, so callers must test for the negative value.
            return -1L;
        }
    }

    // ------------------------------------------------------------------
    // positions
    // ------------------------------------------------------------------

    /** Insert a position row and return its generated id. */
    private long insertPosition(final Connection conn, final Position pos) throws SQLException {
        final String sql = sql("INSERT INTO %p%positions (x, y, z, yaw, pitch, world_name, world_uuid, server_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setDouble(1, pos.getX());
            ps.setDouble(2, pos.getY());
            ps.setDouble(3, pos.getZ());
            ps.setFloat(4, pos.getYaw());
            ps.setFloat(5, pos.getPitch());
            ps.setString(6, pos.getWorldName());
            // A null world UUID is written as SQL NULL; mapPosition turns NULL back into a null
            // UUID.
            ps.setString(7, pos.getWorldUuid() == null ? null : pos.getWorldUuid().toString());
            ps.setString(8, pos.getServerName());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    // The first column of the generated-keys row is taken as the new position id.
                    return rs.getLong(1);
                }
            }
        }
        // Reached only when the driver returned no generated key; the exception stops the caller
        // before it inserts a row referencing the position.
        throw new SQLException("Could not insert position");
    }

    /** Overwrite every column of an existing position row. */
    private void updatePosition(final Connection conn, final long id, final Position pos) throws SQLException {
        // The row is rewritten in place, so its id and every row pointing at it stay valid; an
        // unknown id updates zero rows without an error.
        final String sql = sql("UPDATE %p%positions SET x = ?, y = ?, z = ?, yaw = ?, pitch = ?, world_name = ?, world_uuid = ?, server_name = ? WHERE id = ?");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setDouble(1, pos.getX());
            ps.setDouble(2, pos.getY());
            ps.setDouble(3, pos.getZ());
            ps.setFloat(4, pos.getYaw());
            ps.setFloat(5, pos.getPitch());
            ps.setString(6, pos.getWorldName());
            ps.setString(7, pos.getWorldUuid() == null ? null : pos.getWorldUuid().toString());
            ps.setString(8, pos.getServerName());
            ps.setLong(9, id);
            ps.executeUpdate();
        }
    }

    /** Delete a position row by id. */
    private void deletePosition(final Connection conn, final long id) throws SQLException {
        final String sql = sql("DELETE FROM %p%positions WHERE id = ?");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
    }

    /** Map a result set whose columns are p_*-aliased onto a {@link Position}. */
    private Position mapPosition(final ResultSet rs) throws SQLException {
        // Needs columns aliased p_x, p_y, p_world_uuid and so on; every query here that calls it
        // supplies those aliases, so it works unchanged for homes, warps, user positions and
        // teleports.
        final String worldUuid = rs.getString("p_world_uuid");
        return new Position(
            rs.getDouble("p_x"),
            rs.getDouble("p_y"),
            rs.getDouble("p_z"),
            rs.getFloat("p_yaw"),
            rs.getFloat("p_pitch"),
            rs.getString("p_world_name"),
            worldUuid == null ? null : UUID.fromString(worldUuid),
            rs.getString("p_server_name"));
    }

    // ------------------------------------------------------------------
    // users
    // ------------------------------------------------------------------

    /** Refresh the cached username for a player (insert or rename). */
    public void ensureUser(final UUID uuid, final String username) throws SQLException {
        // Update-then-insert on one connection: a positive update count means the row existed and
        // was renamed, otherwise a new row is inserted.
        try (Connection conn = getConnection()) {
            final String update = sql("UPDATE %p%users SET username = ? WHERE uuid = ?");
            try (PreparedStatement ps = conn.prepareStatement(update)) {
                ps.setString(1, username);
                ps.setString(2, uuid.toString());
                if (ps.executeUpdate() > 0) {
                    return;
                }
            }
            // New players start with 0 home slots and ignoring_requests 0, read back as false by
            // mapUser.
            final String insert = sql("INSERT INTO %p%users (uuid, username, home_slots, ignoring_requests) VALUES (?, ?, 0, 0)");
            try (PreparedStatement ps = conn.prepareStatement(insert)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, username);
                ps.executeUpdate();
            }
        }
    }

    /** Load a stored user record, if the player is known to the database. */
    public Optional<SavedUser> getUser(final UUID uuid) throws SQLException {
        // Looks up by the exact UUID string; no row yields Optional.empty().
        final String sql = sql("SELECT uuid, username, home_slots, ignoring_requests FROM %p%users WHERE uuid = ?");
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapUser(rs));
                }
            }
        }
        return Optional.empty();
    }

    /** Find a stored user by a case-insensitive username match. */
    public Optional<SavedUser> getUserByName(final String username) throws SQLException {
        // LOWER on both sides makes "Alex" match a stored "alex"; with no ORDER BY, which row
        // LIMIT 1 returns when several names collide is left to the database.
        final String sql = sql("SELECT uuid, username, home_slots, ignoring_requests FROM %p%users WHERE LOWER(username) = LOWER(?) LIMIT 1");
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapUser(rs));
                }
            }
        }
        return Optional.empty();
    }

    /** Build a {@link SavedUser} from a users row. */
    private SavedUser mapUser(final ResultSet rs) throws SQLException {
        // The uuid column is parsed with UUID.fromString, so a malformed stored value throws
        // IllegalArgumentException here.
        return new SavedUser(
            UUID.fromString(rs.getString("uuid")),
            rs.getString("username"),
            rs.getInt("home_slots"),
            rs.getBoolean("ignoring_requests"));
    }

    /** Persist a user's slots, ignore flag and cached username. */
    public void updateUser(final SavedUser user) throws SQLException {
        // Updates only an existing row; an unknown uuid changes nothing, which is why importUser
        // calls ensureUser first.
        final String sql = sql("UPDATE %p%users SET username = ?, home_slots = ?, ignoring_requests = ? WHERE uuid = ?");
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, user.getUsername());
            ps.setInt(2, user.getHomeSlots());
            ps.setBoolean(3, user.isIgnoringRequests());
            ps.setString(4, user.getUuid().toString());
            ps.executeUpdate();
        }
    }

    /** Total number of known players. */
    public int countUsers() throws SQLException {
        // count() applies the prefix and returns 0 if the query yields no row.
        return count("SELECT COUNT(*) FROM %p%users");
    }

    /** Remove a user and everything PurpleTravel stored for them (homes, cached positions, cooldowns, pending teleport). */
    public void deleteUserData(final UUID uuid) throws SQLException {
        // Homes and the pending teleport are removed through their own connections before this one
        // is borrowed. If a later step throws, they are already gone. The users row is deleted
        // last, after every row keyed by this uuid.
        deleteAllHomes(uuid);
        clearPendingTeleport(uuid);
        try (Connection conn = getConnection()) {
            // Only these four location types are cleared; a user_positions row stored under any
            // other type string is left in place.
            for (final String type : new String[] { "LAST", "DEATH", "OFFLINE", "RESPAWN" }) {
                deleteUserPositionInternal(conn, uuid, type);
            }
            // Cooldowns go in the same connection as the location deletes, before the users row.
            try (PreparedStatement ps = conn.prepareStatement(sql("DELETE FROM %p%cooldowns WHERE user_uuid = ?"))) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(sql("DELETE FROM %p%users WHERE uuid = ?"))) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
        }
    }

    // ------------------------------------------------------------------
    // homes
    // ------------------------------------------------------------------

    /** The shared SELECT prefix for home queries; callers append predicates and ORDER BY. */
    private static final String HOME_SELECT =
        "SELECT h.uuid, h.owner_uuid, u.username, h.name, h.description, h.is_public, h.created_at, h.updated_at, "
            + "p.id AS p_id, p.x AS p_x, p.y AS p_y, p.z AS p_z, p.yaw AS p_yaw, p.pitch AS p_pitch, "
            + "p.world_name AS p_world_name, p.world_uuid AS p_world_uuid, p.server_name AS p_server_name "
            + "FROM %p%homes h JOIN %p%positions p ON p.id = h.position_id "
            + "JOIN %p%users u ON u.uuid = h.owner_uuid ";

    /** Build a {@link Home} from a result set whose rows came from {@link #HOME_SELECT}. */
    private Home mapHome(final ResultSet rs) throws SQLException {
        // The owner's username comes from the joined users row, not from homes; timestamps are
        // stored as epoch milliseconds and converted back to Instants.
        return new Home(
            UUID.fromString(rs.getString("uuid")),
            UUID.fromString(rs.getString("owner_uuid")),
            rs.getString("username"),
            rs.getString("name"),
            rs.getString("description"),
            mapPosition(rs),
            rs.getBoolean("is_public"),
            Instant.ofEpochMilli(rs.getLong("created_at")),
            Instant.ofEpochMilli(rs.getLong("updated_at")));
    }

    /** Every home of one player, ordered by creation then name. */
    public List<Home> getHomes(final UUID owner) throws SQLException {
        final List<Home> homes = new ArrayList<>();
        // HOME_SELECT ends in a space, so the WHERE clause appends directly; its inner joins drop
        // any home lacking a matching position or users row. Homes created in the same millisecond
        // are ordered by name.
        final String sql = sql(HOME_SELECT + "WHERE h.owner_uuid = ? ORDER BY h.created_at ASC, h.name ASC");
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    homes.add(mapHome(rs));
                }
            }
        }
        return homes;
    }

    /** One home of a player by case-insensitive name. */
    public Optional<Home> getHome(final UUID owner, final String name) throws SQLException {
        // Case-insensitive match on name; with no ORDER BY, if two names differ only by case the
        // first row the database returns is used.
        final String sql = sql(HOME_SELECT + "WHERE h.owner_uuid = ? AND LOWER(h.name) = LOWER(?)");
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, owner.toString());
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapHome(rs));
                }
            }
        }
        return Optional.empty();
    }

    /** All public homes, ordered by owner then name. */
    public List<Home> getPublicHomes() throws SQLException {
        final List<Home> homes = new ArrayList<>();
        // The flag is bound through setBoolean so the driver writes it in the backend's own
        // boolean form; results are sorted by the owner's username, then home name.
        final String sql = sql(HOME_SELECT + "WHERE h.is_public = ? ORDER BY u.username ASC, h.name ASC");
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setBoolean(1, true);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    homes.add(mapHome(rs));
                }
            }
        }
        return homes;
    }

    /** Total number of stored homes. */
    public int countHomes() throws SQLException {
        // Counts rows in homes directly, so unlike getHomes it includes homes without a matching
        // users or positions row.
        return count("SELECT COUNT(*) FROM %p%homes");
    }

    /** Create a private home for the player and return the stored entity. */
    public Home createHome(final UUID owner, final String ownerName, final String name, final Position pos)
        throws SQLException {
        // One Instant feeds created_at, updated_at and the returned object, so stored and returned
        // timestamps are equal; the home's UUID is random.
        final Instant now = Instant.now();
        final UUID uuid = UUID.randomUUID();
        try (Connection conn = getConnection()) {
            // The position is inserted first because the homes row needs its generated id as
            // position_id.
            final long posId = insertPosition(conn, pos);
            final String sql = sql(
                "INSERT INTO %p%homes (uuid, owner_uuid, name, description, position_id, is_public, created_at, updated_at) VALUES (?, ?, ?, NULL, ?, ?, ?, ?)");
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, owner.toString());
                ps.setString(3, name);
                ps.setLong(4, posId);
                ps.setBoolean(5, false);
                ps.setLong(6, now.toEpochMilli());
                ps.setLong(7, now.toEpochMilli());
                ps.executeUpdate();
            }
        }
        // The result is built from the arguments rather than read back: no description and
        // private, matching the NULL and false just written.
        return new Home(uuid, owner, ownerName, name, null, pos, false, now, now);
    }

    /** Persist a home's mutable fields and its location. */
    public void updateHome(final Home home) throws SQLException {
        // The timestamp is set on the caller's object before anything else, so it changes even
        // when no stored row is found below.
        home.setUpdatedAt(Instant.now());
        try (Connection conn = getConnection()) {
            long posId = -1L;
            final String sel = sql("SELECT position_id FROM %p%homes WHERE uuid = ?");
            try (PreparedStatement ps = conn.prepareStatement(sel)) {
                ps.setString(1, home.getUuid().toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        posId = rs.getLong(1);
                    }
                }
            }
            // An unknown home uuid leaves posId at -1 and the method returns without writing
            // anything.
            if (posId < 0) {
                return;
            }
            // The existing position row is overwritten, so position_id in the homes row stays the
            // same.
            updatePosition(conn, posId, home.getPosition());
            // Owner and created_at are never changed here; only name, description, visibility and
            // updated_at are written.
            final String sql = sql("UPDATE %p%homes SET name = ?, description = ?, is_public = ?, updated_at = ? WHERE uuid = ?");
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, home.getName());
                ps.setString(2, home.getDescription());
                ps.setBoolean(3, home.isPublic());
                ps.setLong(4, home.getUpdatedAt().toEpochMilli());
                ps.setString(5, home.getUuid().toString());
                ps.executeUpdate();
            }
        }
    }

    /** Delete one home and its position row. */
    public void deleteHome(final UUID homeUuid) throws SQLException {
        // position_id must be read before the homes row is deleted, because afterwards nothing
        // records which position belonged to it.
        try (Connection conn = getConnection()) {
            long posId = -1L;
            final String sel = sql("SELECT position_id FROM %p%homes WHERE uuid = ?");
            try (PreparedStatement ps = conn.prepareStatement(sel)) {
                ps.setString(1, homeUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        posId = rs.getLong(1);
                    }
                }
            }
            // The referencing home row goes first, so the position row is never removed while a
            // home still points at it; an unknown uuid deletes zero rows.
            try (PreparedStatement ps = conn.prepareStatement(sql("DELETE FROM %p%homes WHERE uuid = ?"))) {
                ps.setString(1, homeUuid.toString());
                ps.executeUpdate();
            }
            // posId stays -1 when no home row was found, so no position delete is attempted.
            if (posId >= 0) {
                deletePosition(conn, posId);
            }
        }
    }

    /** Delete every home a player owns. Returns how many were removed. */
    public int deleteAllHomes(final UUID owner) throws SQLException {
        // The list comes from getHomes, whose inner joins skip homes lacking a users or positions
        // row, so such homes are neither deleted nor counted; each deleteHome call borrows its own
        // connection.
        final List<Home> homes = getHomes(owner);
        for (final Home home : homes) {
            deleteHome(home.getUuid());
        }
        return homes.size();
    }

    // ------------------------------------------------------------------
    // warps
    // ------------------------------------------------------------------

    /** Build a {@link Warp} from a warp row joined with its p_*-aliased position. */
    private Warp mapWarp(final ResultSet rs) throws SQLException {
        // Same p_-alias mapping as mapHome, but warps have no owner or public flag.
        return new Warp(
            UUID.fromString(rs.getString("uuid")),
            rs.getString("name"),
            rs.getString("description"),
            mapPosition(rs),
            Instant.ofEpochMilli(rs.getLong("created_at")),
            Instant.ofEpochMilli(rs.getLong("updated_at")));
    }

    /** All warps, alphabetically. */
    public List<Warp> getWarps() throws SQLException {
        final List<Warp> warps = new ArrayList<>();
        // The inner join leaves out any warp whose position row is missing; results are ordered by
        // warp name.
        final String sql = sql(
            "SELECT w.uuid, w.name, w.description, w.created_at, w.updated_at, "
                + "p.id AS p_id, p.x AS p_x, p.y AS p_y, p.z AS p_z, p.yaw AS p_yaw, p.pitch AS p_pitch, "
                + "p.world_name AS p_world_name, p.world_uuid AS p_world_uuid, p.server_name AS p_server_name "
                + "FROM %p%warps w JOIN %p%positions p ON p.id = w.position_id ORDER BY w.name ASC");
        // With no parameters to bind, the result set can be opened in the same try-with-resources
        // as the statement.
        try (Connection conn = getConnection();
            PreparedStatement ps = conn.prepareStatement(sql);
            ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                warps.add(mapWarp(rs));
            }
        }
        return warps;
    }

    /** One warp by case-insensitive name. */
    public Optional<Warp> getWarp(final String name) throws SQLException {
        // LOWER on both sides makes the lookup case-insensitive; the first returned row wins if
        // names differ only by case.
        final String sql = sql(
            "SELECT w.uuid, w.name, w.description, w.created_at, w.updated_at, "
                + "p.id AS p_id, p.x AS p_x, p.y AS p_y, p.z AS p_z, p.yaw AS p_yaw, p.pitch AS p_pitch, "
                + "p.world_name AS p_world_name, p.world_uuid AS p_world_uuid, p.server_name AS p_server_name "
                + "FROM %p%warps w JOIN %p%positions p ON p.id = w.position_id WHERE LOWER(w.name) = LOWER(?)");
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapWarp(rs));
                }
            }
        }
        return Optional.empty();
    }

    /** Total number of stored warps. */
    public int countWarps() throws SQLException {
        return count("SELECT COUNT(*) FROM %p%warps");
    }

    /** Create a warp and return the stored entity. */
    public Warp createWarp(final String name, final Position pos) throws SQLException {
        // As in createHome, one Instant serves both timestamps and a random UUID identifies the
        // warp.
        final Instant now = Instant.now();
        final UUID uuid = UUID.randomUUID();
        try (Connection conn = getConnection()) {
            // The position row comes first so its generated id can be written into the warps row.
            final long posId = insertPosition(conn, pos);
            final String sql = sql("INSERT INTO %p%warps (uuid, name, description, position_id, created_at, updated_at) VALUES (?, ?, NULL, ?, ?, ?)");
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, name);
                ps.setLong(3, posId);
                ps.setLong(4, now.toEpochMilli());
                ps.setLong(5, now.toEpochMilli());
                ps.executeUpdate();
            }
        }
        // Built from the arguments, with the null description just stored.
        return new Warp(uuid, name, null, pos, now, now);
    }

    /** Persist a warp's fields and its location. */
    public void updateWarp(final Warp warp) throws SQLException {
        // updatedAt changes on the caller's object even when the warp is not found below.
        warp.setUpdatedAt(Instant.now());
        try (Connection conn = getConnection()) {
            long posId = -1L;
            final String sel = sql("SELECT position_id FROM %p%warps WHERE uuid = ?");
            try (PreparedStatement ps = conn.prepareStatement(sel)) {
                ps.setString(1, warp.getUuid().toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        posId = rs.getLong(1);
                    }
                }
            }
            // An unknown warp uuid returns without writing anything.
            if (posId < 0) {
                return;
            }
            // The position is rewritten in place, keeping the warp's position_id unchanged.
            updatePosition(conn, posId, warp.getPosition());
            final String sql = sql("UPDATE %p%warps SET name = ?, description = ?, updated_at = ? WHERE uuid = ?");
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, warp.getName());
                ps.setString(2, warp.getDescription());
                ps.setLong(3, warp.getUpdatedAt().toEpochMilli());
                ps.setString(4, warp.getUuid().toString());
                ps.executeUpdate();
            }
        }
    }

    /** Delete one warp and its position row. */
    public void deleteWarp(final UUID warpUuid) throws SQLException {
        // Same sequence as deleteHome: read position_id, delete the warp row, then delete its
        // position.
        try (Connection conn = getConnection()) {
            long posId = -1L;
            final String sel = sql("SELECT position_id FROM %p%warps WHERE uuid = ?");
            try (PreparedStatement ps = conn.prepareStatement(sel)) {
                ps.setString(1, warpUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        posId = rs.getLong(1);
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement(sql("DELETE FROM %p%warps WHERE uuid = ?"))) {
                ps.setString(1, warpUuid.toString());
                ps.executeUpdate();
            }
            // A missing warp leaves posId at -1, so no position row is touched.
            if (posId >= 0) {
                deletePosition(conn, posId);
            }
        }
    }

    // ------------------------------------------------------------------
    // user_positions (last / death / offline / respawn)
    // ------------------------------------------------------------------

    /** Store or replace one named location of a player. */
    public void setUserPosition(final UUID user, final String type, final Position pos) throws SQLException {
        // Rows are keyed by the pair (user, type); type is a free string such as the LAST, DEATH,
        // OFFLINE and RESPAWN values deleteUserData clears.
        try (Connection conn = getConnection()) {
            long posId = -1L;
            final String sel = sql("SELECT position_id FROM %p%user_positions WHERE user_uuid = ? AND type = ?");
            try (PreparedStatement ps = conn.prepareStatement(sel)) {
                ps.setString(1, user.toString());
                ps.setString(2, type);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        posId = rs.getLong(1);
                    }
                }
            }
            // An existing entry keeps its position row and link row; only the coordinates are
            // overwritten.
            if (posId >= 0) {
                updatePosition(conn, posId, pos);
            }
            else {
                // Otherwise a new position row is inserted and linked through a new user_positions
                // row.
                final long newId = insertPosition(conn, pos);
                final String sql = sql("INSERT INTO %p%user_positions (user_uuid, type, position_id) VALUES (?, ?, ?)");
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, user.toString());
                    ps.setString(2, type);
                    ps.setLong(3, newId);
                    ps.executeUpdate();
                }
            }
        }
    }

    /** Load one named location of a player. */
    public Optional<Position> getUserPosition(final UUID user, final String type) throws SQLException {
        // Inner join, so a link row whose position is missing returns empty, the same as no link
        // row.
        final String sql = sql(
            "SELECT p.id AS p_id, p.x AS p_x, p.y AS p_y, p.z AS p_z, p.yaw AS p_yaw, p.pitch AS p_pitch, "
                + "p.world_name AS p_world_name, p.world_uuid AS p_world_uuid, p.server_name AS p_server_name "
                + "FROM %p%user_positions up JOIN %p%positions p ON p.id = up.position_id "
                + "WHERE up.user_uuid = ? AND up.type = ?");
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, user.toString());
            ps.setString(2, type);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapPosition(rs));
                }
            }
        }
        return Optional.empty();
    }

    /** Delete one named location row and its position. */
    private void deleteUserPositionInternal(final Connection conn, final UUID user, final String type)
        throws SQLException {
        // Uses the caller's connection, so deleteUserData clears all four location types without
        // borrowing four more connections.
        long posId = -1L;
        final String sel = sql("SELECT position_id FROM %p%user_positions WHERE user_uuid = ? AND type = ?");
        try (PreparedStatement ps = conn.prepareStatement(sel)) {
            ps.setString(1, user.toString());
            ps.setString(2, type);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    posId = rs.getLong(1);
                }
            }
        }
        // No stored location of this type means nothing to delete.
        if (posId < 0) {
            return;
        }
        // The link row is removed before the position row it references.
        try (PreparedStatement ps = conn.prepareStatement(
            sql("DELETE FROM %p%user_positions WHERE user_uuid = ? AND type = ?"))) {
            ps.setString(1, user.toString());
            ps.setString(2, type);
            ps.executeUpdate();
        }
        deletePosition(conn, posId);
    }

    // ------------------------------------------------------------------
    // cooldowns
    // ------------------------------------------------------------------

    /** Set the end of the cooldown of one action for a player. */
    public void setCooldown(final UUID user, final TransactionAction action, final Instant until)
        throws SQLException {
        // Same update-then-insert as ensureUser, keyed by user and action.key(); the end is stored
        // as epoch milliseconds, so a cooldown ending 30 s after a given now is stored as now's
        // millis plus 30000.
        try (Connection conn = getConnection()) {
            final String upd = sql("UPDATE %p%cooldowns SET end_time = ? WHERE user_uuid = ? AND action = ?");
            try (PreparedStatement ps = conn.prepareStatement(upd)) {
                ps.setLong(1, until.toEpochMilli());
                ps.setString(2, user.toString());
                ps.setString(3, action.key());
                if (ps.executeUpdate() > 0) {
                    return;
                }
            }
            final String ins = sql("INSERT INTO %p%cooldowns (user_uuid, action, end_time) VALUES (?, ?, ?)");
            try (PreparedStatement ps = conn.prepareStatement(ins)) {
                ps.setString(1, user.toString());
                ps.setString(2, action.key());
                ps.setLong(3, until.toEpochMilli());
                ps.executeUpdate();
            }
        }
    }

    /** When the cooldown of an action ends, if one is stored. */
    public Optional<Instant> getCooldown(final UUID user, final TransactionAction action) throws SQLException {
        // Returns the stored end time even if it has already passed; no time filter is applied, so
        // callers must compare it with the current time.
        final String sql = sql("SELECT end_time FROM %p%cooldowns WHERE user_uuid = ? AND action = ?");
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, user.toString());
            ps.setString(2, action.key());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(Instant.ofEpochMilli(rs.getLong(1)));
                }
            }
        }
        return Optional.empty();
    }

    // ------------------------------------------------------------------
    // pending teleports
    // ------------------------------------------------------------------

    /** Store the single pending teleport of a player, replacing any previous one. */
    public void setPendingTeleport(final UUID user, final PendingTeleport teleport) throws SQLException {
        // Any previous teleport and its position row are cleared first, in a separate connection,
        // so this method leaves at most one row per user.
        clearPendingTeleport(user);
        try (Connection conn = getConnection()) {
            Long posId = null;
            // Only POSITION teleports get a position row; any other type leaves posId null.
            if (teleport.getType() == PendingTeleport.Type.POSITION) {
                posId = insertPosition(conn, teleport.getPosition());
            }
            final String sql = sql("INSERT INTO %p%teleports (user_uuid, type, position_id, target_player, created_at) VALUES (?, ?, ?, ?, ?)");
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, user.toString());
                ps.setString(2, teleport.getType().name());
                if (posId == null) {
                    // setNull with BIGINT writes SQL NULL, since a null Long cannot be passed to
                    // setLong.
                    ps.setNull(3, java.sql.Types.BIGINT);
                }
                else {
                    ps.setLong(3, posId);
                }
                // The target player is stored as given for both types.
                ps.setString(4, teleport.getTargetPlayer());
                // created_at is written here but never read back by getPendingTeleport.
                ps.setLong(5, Instant.now().toEpochMilli());
                ps.executeUpdate();
            }
        }
    }

    /** The pending teleport of a player, if any. */
    public Optional<PendingTeleport> getPendingTeleport(final UUID user) throws SQLException {
        // LEFT JOIN keeps rows whose position_id is NULL, which is how PLAYER teleports are
        // stored.
        final String sql = sql(
            "SELECT t.type, t.target_player, t.position_id, "
                + "p.id AS p_id, p.x AS p_x, p.y AS p_y, p.z AS p_z, p.yaw AS p_yaw, p.pitch AS p_pitch, "
                + "p.world_name AS p_world_name, p.world_uuid AS p_world_uuid, p.server_name AS p_server_name "
                + "FROM %p%teleports t LEFT JOIN %p%positions p ON p.id = t.position_id WHERE t.user_uuid = ?");
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, user.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    final String type = rs.getString("type");
                    // The stored type is compared with the enum name; any value other than PLAYER
                    // is treated as a position teleport.
                    if (PendingTeleport.Type.PLAYER.name().equals(type)) {
                        return Optional.of(PendingTeleport.toPlayer(rs.getString("target_player")));
                    }
                    return Optional.of(PendingTeleport.toPosition(mapPosition(rs)));
                }
            }
        }
        return Optional.empty();
    }

    /** Remove the pending teleport of a player (and its position row, if any). */
    public void clearPendingTeleport(final UUID user) throws SQLException {
        try (Connection conn = getConnection()) {
            // posId stays -1 when the user has no pending teleport.
            long posId = -1L;
            final String sel = sql("SELECT position_id FROM %p%teleports WHERE user_uuid = ?");
            try (PreparedStatement ps = conn.prepareStatement(sel)) {
                ps.setString(1, user.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        posId = rs.getLong(1);
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement(sql("DELETE FROM %p%teleports WHERE user_uuid = ?"))) {
                ps.setString(1, user.toString());
                ps.executeUpdate();
            }
            // A PLAYER teleport stores NULL position_id, which getLong reads as 0, so the > 0
            // check skips the position delete for it.
            if (posId > 0) {
                deletePosition(conn, posId);
            }
        }
    }

    // ------------------------------------------------------------------
    // import helpers
    // ------------------------------------------------------------------

    /** Import a home preserving its uuid and timestamps. */
    public void importHome(final Home home) throws SQLException {
        // A fresh position row is always inserted, while the home's own uuid, visibility and
        // timestamps are kept; no existence check is made first.
        try (Connection conn = getConnection()) {
            final long posId = insertPosition(conn, home.getPosition());
            final String sql = sql(
                "INSERT INTO %p%homes (uuid, owner_uuid, name, description, position_id, is_public, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, home.getUuid().toString());
                ps.setString(2, home.getOwnerUuid().toString());
                ps.setString(3, home.getName());
                ps.setString(4, home.getDescription());
                ps.setLong(5, posId);
                ps.setBoolean(6, home.isPublic());
                ps.setLong(7, home.getCreatedAt().toEpochMilli());
                ps.setLong(8, home.getUpdatedAt().toEpochMilli());
                ps.executeUpdate();
            }
        }
    }

    /** Import a warp preserving its uuid and timestamps. */
    public void importWarp(final Warp warp) throws SQLException {
        // Like importHome: new position row, original uuid, description and timestamps kept, no
        // existence check.
        try (Connection conn = getConnection()) {
            final long posId = insertPosition(conn, warp.getPosition());
            final String sql = sql(
                "INSERT INTO %p%warps (uuid, name, description, position_id, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?)");
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, warp.getUuid().toString());
                ps.setString(2, warp.getName());
                ps.setString(3, warp.getDescription());
                ps.setLong(4, posId);
                ps.setLong(5, warp.getCreatedAt().toEpochMilli());
                ps.setLong(6, warp.getUpdatedAt().toEpochMilli());
                ps.executeUpdate();
            }
        }
    }

    /** Import a user preserving slots and ignore flag. */
    public void importUser(final SavedUser user) throws SQLException {
        // ensureUser guarantees a row exists (a new one starts with 0 slots); updateUser then
        // overwrites slots and the ignore flag, and would change nothing if run first on an
        // unknown user.
        ensureUser(user.getUuid(), user.getUsername());
        updateUser(user);
    }

    /** Execute a {@code COUNT(*)} query. */
    private int count(final String query) throws SQLException {
        // The prefix is substituted here, so callers pass raw %p% templates.
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql(query)); ResultSet rs = ps
            .executeQuery()) {
            // An empty result yields 0 instead of an exception.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }
}
