/*
 * Persists per-player violation counters, a detection history, a moderation review queue and named
 * numeric counters in four tables that share an optional name prefix, all over one cached JDBC
 * connection. init must run first: it opens the connection and creates the tables and indexes.
 * Each data method then gets the connection through conn(), which reconnects when needed, and runs
 * parameterized statements. On SQLException a method logs and returns a fallback (0, -1, null or
 * an empty collection) instead of throwing. Every public method is synchronized on the instance,
 * so the read-then-write steps in recordViolation and incrementStat are not interleaved by other
 * calls on the same object.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.storage;

import fr.pririria.purplenetwork.purpleAutoModeration.review.ReviewStatus;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.DetectionRecord;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.ReviewRecord;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.ViolationRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQL storage implementation shared by SQL backends. The statements are the
 * same for every backend; the connection, the id column DDL, the text column
 * type and index creation are supplied or overridden by subclasses.
 *
 * <p>Concurrency: {@code StorageManager} runs every task on a single executor,
 * so calls never overlap. Each method re-resolves the connection through
 * {@link #conn()} so a dropped or idle connection is transparently re-established.
 */
public abstract class AbstractSqlStorage implements StorageProvider {

    protected final Logger log;
    /**
     * These names are concatenated straight into every SQL string, so the prefix has to be legal
     * identifier text for the backend; a prefix of "pam_" gives "pam_violations", "pam_detections"
     * and so on.
     */
    protected final String violations, detections, reviews, stats;
    /**
     * Null before init and after close; conn() replaces it whenever it is missing or unusable.
     */
    private Connection connection;

    protected AbstractSqlStorage(String tablePrefix, Logger log) {
        this.log = log;
        // A null prefix is treated as empty, so the tables are then named plain "violations",
        // "detections", "reviews" and "stats".
        String p = tablePrefix == null ? "" : tablePrefix;
        this.violations = p + "violations";
        this.detections = p + "detections";
        this.reviews = p + "reviews";
        this.stats = p + "stats";
    }

    /**
     * Open a new connection to the backend.
     */
    protected abstract Connection connect() throws SQLException;

    /**
     * Backend-specific DDL fragment for an auto-incrementing integer primary key
     * column named {@code id}.
     */
    protected abstract String idColumnDdl();

    /**
     * SQL column type used for free-text fields. Defaults to {@code TEXT};
     * backends may override it.
     */
    protected String textType() {
        return "TEXT";
    }

    /**
     * Create an index unless it already exists. Subclasses may override this
     * for backends with a different syntax.
     */
    protected void createIndex(Statement st, String indexName, String table, String columns) throws SQLException {
        // IF NOT EXISTS lets init run again on an existing database without failing on an index
        // that is already there.
        st.executeUpdate("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " (" + columns + ")");
    }

    @Override
    public synchronized void init() throws Exception {
        // The connection opened here is reused by every later call until conn() finds it closed or
        // invalid.
        this.connection = connect();
        try (Statement st = connection.createStatement()) {
            // CREATE TABLE IF NOT EXISTS keeps existing rows, but a table that already exists with
            // other columns is left as it is and is not altered.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + violations
                    + " (uuid VARCHAR(36) PRIMARY KEY,name VARCHAR(64),count INT NOT NULL,last_violation BIGINT NOT NULL)");
            // The id column comes from the subclass because auto-increment syntax differs between
            // backends; createReview reads this id back as the generated key.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + detections + " ("
                    + idColumnDdl() + ",uuid VARCHAR(36),name VARCHAR(64),source VARCHAR(16),"
                    + "category VARCHAR(64),score DOUBLE,message " + textType()
                    + ",matched VARCHAR(255),actions VARCHAR(255),created_at BIGINT)");
            // The index name is built from the table name, e.g. "idx_pam_detections_uuid", and
            // backs the per-player uuid filter in getHistory.
            createIndex(st, "idx_" + detections + "_uuid", detections, "uuid");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + reviews + " (" + idColumnDdl()
                    + ",uuid VARCHAR(36),name VARCHAR(64),category VARCHAR(64),message " + textType()
                    + ",status VARCHAR(16),moderator VARCHAR(64),created_at BIGINT,resolved_at BIGINT)");
            // Backs the status = PENDING filter used by getPendingReviews.
            createIndex(st, "idx_" + reviews + "_status", reviews, "status");
            // A plain key/value counter table; stat_key is the primary key, so each key has at
            // most one row.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + stats
                    + " (stat_key VARCHAR(64) PRIMARY KEY,stat_value BIGINT NOT NULL)");
        }
    }

    @Override
    public synchronized void close() {
        // Safe to call twice: the null check skips the second call, and an error while closing is
        // swallowed so shutdown continues.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
            // Clearing the field makes the next conn() open a fresh connection rather than reuse a
            // closed one.
            connection = null;
        }
    }

    /**
     * Resolve a usable connection, reconnecting when the cached one is missing,
     * closed or no longer valid.
     */
    private Connection conn() throws SQLException {
        // The isValid timeout is in seconds. An idle connection that the server dropped fails this
        // check, is closed and is replaced before the statement runs.
        if (connection == null || connection.isClosed() || !connection.isValid(2)) {
            // If connect() throws after this close, the field stays null and the next call tries
            // to connect again.
            close();
            connection = connect();
        }
        return connection;
    }

    /**
     * Reads the current row, then either updates or inserts it, so the returned count is the
     * stored value after this call. Any successful call returns at least 1, which makes the 0
     * returned on SQLException distinguishable from a real count.
     */
    @Override
    public synchronized int recordViolation(UUID playerId, String playerName, long now, long resetWindowMillis) {
        String id = playerId.toString();
        try {
            Connection c = conn();
            int currentCount = 0;
            long lastViolation = 0;
            boolean exists = false;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT count, last_violation FROM " + violations + " WHERE uuid = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        exists = true;
                        currentCount = rs.getInt(1);
                        lastViolation = rs.getLong(2);
                    }
                }
            }
            int newCount;
            if (exists) {
                // With a window of 600000 ms, last_violation 1000 and now 700000, the gap of
                // 699000 exceeds the window and the count restarts at 1; a window of 0 or less
                // never resets.
                boolean expired = resetWindowMillis > 0 && (now - lastViolation) > resetWindowMillis;
                newCount = expired ? 1 : currentCount + 1;
                // The name is rewritten on each violation, so the row holds the player name most
                // recently passed in.
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE " + violations + " SET name = ?, count = ?, last_violation = ? WHERE uuid = ?")) {
                    ps.setString(1, playerName);
                    ps.setInt(2, newCount);
                    ps.setLong(3, now);
                    ps.setString(4, id);
                    ps.executeUpdate();
                }
            } else {
                // A player with no row starts at 1 whatever the window is.
                newCount = 1;
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + violations + " (uuid, name, count, last_violation) VALUES (?, ?, ?, ?)")) {
                    ps.setString(1, id);
                    ps.setString(2, playerName);
                    ps.setInt(3, newCount);
                    ps.setLong(4, now);
                    ps.executeUpdate();
                }
            }
            return newCount;
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to record violation for " + playerName, e);
            return 0;
        }
    }

    /**
     * Returns null both when the player has no row and when the query fails, so callers cannot
     * tell the two cases apart.
     */
    @Override
    public synchronized ViolationRecord getViolations(UUID playerId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT name, count, last_violation FROM " + violations + " WHERE uuid = ?")) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new ViolationRecord(playerId, rs.getString(1), rs.getInt(2), rs.getLong(3));
                }
            }
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to read violations for " + playerId, e);
        }
        return null;
    }

    /**
     * Deleting the row, rather than zeroing it, means the next recordViolation takes the insert
     * path and starts again at 1.
     */
    @Override
    public synchronized void resetViolations(UUID playerId) {
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM " + violations + " WHERE uuid = ?")) {
            ps.setString(1, playerId.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to reset violations for " + playerId, e);
        }
    }

    /**
     * The record's own id is not written; the backend assigns one through the id column.
     */
    @Override
    public synchronized void recordDetection(DetectionRecord r) {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + detections + " (uuid, name, source, category, score, message, matched, actions, created_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, r.playerId().toString());
            ps.setString(2, r.playerName());
            ps.setString(3, r.source());
            ps.setString(4, r.category());
            ps.setDouble(5, r.score());
            ps.setString(6, r.message());
            ps.setString(7, r.matched());
            ps.setString(8, r.actions());
            ps.setLong(9, r.timestamp());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to record detection for " + r.playerName(), e);
        }
    }

    /**
     * Returns at most limit rows, newest first by created_at. The player id in each record is the
     * argument rather than a column read back, and on failure the list holds whatever rows had
     * already been read.
     */
    @Override
    public synchronized List<DetectionRecord> getHistory(UUID playerId, int limit) {
        List<DetectionRecord> out = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT id, name, source, category, score, message, matched, actions, created_at FROM " + detections
                        + " WHERE uuid = ? ORDER BY created_at DESC LIMIT ?")) {
            ps.setString(1, playerId.toString());
            // A limit of 0 or a negative limit is raised to 1, so at least one row can come back
            // when the player has any history.
            ps.setInt(2, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new DetectionRecord(rs.getLong(1), playerId, rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getDouble(5), rs.getString(6), rs.getString(7),
                            rs.getString(8), rs.getLong(9)));
                }
            }
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to read history for " + playerId, e);
        }
        return out;
    }

    /**
     * The status is stored as its enum constant name and the record's id is ignored. Returns the
     * key generated by the driver, or -1 when the insert fails or no key is returned.
     */
    @Override
    public synchronized long createReview(ReviewRecord r) {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + reviews + " (uuid, name, category, message, status, moderator, created_at, resolved_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, r.playerId().toString());
            ps.setString(2, r.playerName());
            ps.setString(3, r.category());
            ps.setString(4, r.message());
            ps.setString(5, r.status().name());
            ps.setString(6, r.moderator());
            ps.setLong(7, r.createdAt());
            ps.setLong(8, r.resolvedAt());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to create review for " + r.playerName(), e);
        }
        return -1L;
    }

    /**
     * An id that matches no row updates nothing and is not reported as an error.
     */
    @Override
    public synchronized void resolveReview(long id, ReviewStatus status, String moderator, long resolvedAt) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE " + reviews + " SET status = ?, moderator = ?, resolved_at = ? WHERE id = ?")) {
            ps.setString(1, status.name());
            ps.setString(2, moderator);
            ps.setLong(3, resolvedAt);
            ps.setLong(4, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to resolve review " + id, e);
        }
    }

    /**
     * Returns null when no row has this id or the query fails; the id is not selected, so
     * mapReview receives it from the argument.
     */
    @Override
    public synchronized ReviewRecord getReview(long id) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT uuid, name, category, message, status, moderator, created_at, resolved_at FROM "
                        + reviews + " WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return mapReview(id, rs);
            }
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to read review " + id, e);
        }
        return null;
    }

    /**
     * Returns pending reviews oldest first. The rows are built inline because this SELECT puts id
     * first, shifting every other column one position to the right of the layout mapReview
     * expects.
     */
    @Override
    public synchronized List<ReviewRecord> getPendingReviews() {
        List<ReviewRecord> out = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT id, uuid, name, category, message, status, moderator, created_at, resolved_at FROM "
                        + reviews + " WHERE status = ? ORDER BY created_at ASC")) {
            ps.setString(1, ReviewStatus.PENDING.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    out.add(new ReviewRecord(id, UUID.fromString(rs.getString(2)), rs.getString(3),
                            rs.getString(4), rs.getString(5), ReviewStatus.parse(rs.getString(6)),
                            rs.getString(7), rs.getLong(8), rs.getLong(9)));
                }
            }
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to read pending reviews", e);
        }
        return out;
    }

    /**
     * Map a full review row (uuid, name, category, message, status, moderator,
     * created_at, resolved_at) to a record.
     */
    private ReviewRecord mapReview(long id, ResultSet rs) throws SQLException {
        // Column positions 1 to 8 must match the SELECT order in getReview; adding a column there
        // without changing these indexes would shift every field.
        return new ReviewRecord(id, UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3),
                rs.getString(4), ReviewStatus.parse(rs.getString(5)), rs.getString(6),
                rs.getLong(7), rs.getLong(8));
    }

    /**
     * Checks for the key, then adds delta inside SQL or inserts a new row. The first call for a
     * key stores delta itself, so delta 1 gives 1 and a later delta 5 gives 6; a negative delta
     * lowers the value.
     */
    @Override
    public synchronized void incrementStat(String key, long delta) {
        try {
            Connection c = conn();
            boolean exists;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT stat_value FROM " + stats + " WHERE stat_key = ?")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            if (exists) {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE " + stats + " SET stat_value = stat_value + ? WHERE stat_key = ?")) {
                    ps.setLong(1, delta);
                    ps.setString(2, key);
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + stats + " (stat_key, stat_value) VALUES (?, ?)")) {
                    ps.setString(1, key);
                    ps.setLong(2, delta);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to increment stat " + key, e);
        }
    }

    /**
     * Keys come back in ascending order and the LinkedHashMap keeps that order. On failure the map
     * is empty, or holds only the rows read before the error.
     */
    @Override
    public synchronized Map<String, Long> getStats() {
        Map<String, Long> out = new LinkedHashMap<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT stat_key, stat_value FROM " + stats + " ORDER BY stat_key ASC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.put(rs.getString(1), rs.getLong(2));
            }
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Failed to read stats", e);
        }
        return out;
    }
}
