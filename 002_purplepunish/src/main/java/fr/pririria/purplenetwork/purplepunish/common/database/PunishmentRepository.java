/*
 * Stores punishments and a player name cache in two tables, pp_punishments and pp_players, on
 * either MySQL or an engine using SQLite syntax, switching SQL wherever the dialects differ.
 * initSchema creates the tables first; the insert, lookup, paging, count and revoke methods then
 * read and write them. Each call takes its own connection from the provider and closes it through
 * try-with-resources. SQLExceptions are logged and turned into an empty, zero, false or unchanged
 * result, so callers never see a thrown SQLException. read is the single row-to-Punishment mapping
 * shared by every query returning punishments.
 */
package fr.pririria.purplenetwork.purplepunish.common.database;

import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acces aux donnees (CRUD) sur les sanctions et le cache des pseudos.
 * Les requetes parametrees utilisent PreparedStatement.
 */
public final class PunishmentRepository {

    /**
     * Supplies connections and tells which SQL dialect to emit; nothing here holds a connection
     * between calls.
     */
    private final DatabaseProvider provider;
    private final Logger logger;

    public PunishmentRepository(DatabaseProvider provider, Logger logger) {
        this.provider = provider;
        this.logger = logger;
    }

    /** Cree les tables et index si necessaire. */
    public void initSchema() {
        // Types et syntaxes specifiques par moteur
        String punishmentsId = provider.isMySQL() ? "BIGINT PRIMARY KEY AUTO_INCREMENT"
                : "INTEGER PRIMARY KEY AUTOINCREMENT";

        // Dates are stored as epoch milliseconds and active as 0/1, matching what insert writes
        // and read expects. On MySQL both indexes are declared inside the table.
        String tableSql = "CREATE TABLE IF NOT EXISTS pp_punishments ("
                + "id " + punishmentsId + ", "
                + "type VARCHAR(16) NOT NULL, "
                + "target_uuid VARCHAR(36) NOT NULL, "
                + "target_name VARCHAR(32), "
                + "operator_uuid VARCHAR(36), "
                + "operator_name VARCHAR(32), "
                + "reason VARCHAR(255) NOT NULL, "
                + "start_date BIGINT NOT NULL, "
                + "duration_millis BIGINT NOT NULL, "
                + "active INTEGER NOT NULL DEFAULT 1, "
                + "revoker_uuid VARCHAR(36), "
                + "revoker_name VARCHAR(32), "
                + "revoke_date BIGINT"
                + (provider.isMySQL() ? ", INDEX idx_pp_target (target_uuid), INDEX idx_pp_active (active, type)" : "")
                + ")";

        // Run only on the non-MySQL engine, after pp_punishments exists.
        String targetIndex = "CREATE INDEX IF NOT EXISTS idx_pp_target ON pp_punishments(target_uuid)";
        String activeIndex = "CREATE INDEX IF NOT EXISTS idx_pp_active ON pp_punishments(active, type)";

        // name_lower is stored beside name so lookups match case-insensitively through an index
        // instead of lowering every row at query time.
        String playersTable = "CREATE TABLE IF NOT EXISTS pp_players ("
                + "uuid VARCHAR(36) PRIMARY KEY, "
                + "name VARCHAR(48) NOT NULL, "
                + "name_lower VARCHAR(48) NOT NULL, "
                + "bedrock INTEGER NOT NULL DEFAULT 0, "
                + "last_ip VARCHAR(45), "
                + "last_seen BIGINT NOT NULL"
                + (provider.isMySQL() ? ", INDEX idx_pp_player_name (name_lower)" : "")
                + ")";

        String playerNameIndex = "CREATE INDEX IF NOT EXISTS idx_pp_player_name ON pp_players(name_lower)";

        // IF NOT EXISTS lets this run at every start, but it never alters a table that already
        // exists. Each table is created before its indexes. MySQL has no CREATE INDEX IF NOT
        // EXISTS, so there the indexes are declared in the tables instead.
        try (Connection conn = provider.getConnection();
             Statement st = conn.createStatement()) {
            // On force l'auto-commit si la connexion ne l'a pas.
            if (!conn.getAutoCommit()) {
                // No method in this class ever calls commit, so with auto-commit off these
                // statements would stay uncommitted when the connection closes.
                conn.setAutoCommit(true);
            }
            st.execute(tableSql);
            if (!provider.isMySQL()) {
                st.execute(targetIndex);
                st.execute(activeIndex);
            }
            st.execute(playersTable);
            if (!provider.isMySQL()) {
                st.execute(playerNameIndex);
            }
            logger.info("[PurplePunish] Database schema ready.");
        } catch (SQLException e) {
            // A failure is only logged. Startup goes on, and later queries fail one by one with
            // their own logged errors.
            logger.log(Level.SEVERE, "[PurplePunish] Failed to initialize database schema: " + e.getMessage(), e);
        }
    }

    /** Auto-test : verifie que la base repond et logue le resultat. */
    public void selfTest() {
        // Only logs: a missing table or an unreachable database shows up as a SEVERE line, and
        // callers get no result to act on.
        try (Connection conn = provider.getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM pp_punishments")) {
            if (rs.next()) {
                logger.info("[PurplePunish] Database self-test OK (" + rs.getInt(1) + " punishment(s) in table).");
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[PurplePunish] Database self-test FAILED: " + e.getMessage(), e);
        }
    }

    /** Insere une sanction et renseigne son id. Retourne le punishment avec id. */
    public Punishment insert(Punishment p) {
        // Revoker columns are omitted and so stay NULL. active is taken from the punishment rather
        // than forced to 1.
        String sql = "INSERT INTO pp_punishments (type, target_uuid, target_name, "
                + "operator_uuid, operator_name, reason, start_date, duration_millis, active) "
                + "VALUES (?,?,?,?,?,?,?,?,?)";
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            if (!conn.getAutoCommit()) {
                conn.setAutoCommit(true);
            }
            st.setString(1, p.getType().name());
            st.setString(2, p.getTargetUuid().toString());
            st.setString(3, p.getTargetName());
            st.setString(4, p.getOperatorUuid() == null ? null : p.getOperatorUuid().toString());
            st.setString(5, p.getOperatorName());
            st.setString(6, p.getReason());
            st.setLong(7, p.getStartDate().toEpochMilli());
            st.setLong(8, p.getDurationMillis());
            st.setInt(9, p.isActive() ? 1 : 0);

            int rows = st.executeUpdate();
            // A zero count is logged, but the method still goes on to read generated keys and
            // return.
            if (rows == 0) {
                logger.severe("[PurplePunish] INSERT executeUpdate returned 0 rows!");
            }
            try (ResultSet rs = st.getGeneratedKeys()) {
                // -1 marks "no key returned by the driver", so the returned punishment carries -1
                // as its id.
                long id = rs.next() ? rs.getLong(1) : -1L;
                logger.info("[PurplePunish] Punishment saved (id=" + id + ", type=" + p.getType() + ", target=" + p.getTargetName() + ")");
                // The result is a new object carrying the generated id, with revoker fields null
                // because a freshly inserted row has none.
                return new Punishment(id, p.getType(), p.getTargetUuid(), p.getTargetName(),
                        p.getOperatorUuid(), p.getOperatorName(), p.getReason(),
                        p.getStartDate(), p.getDurationMillis(), p.isActive(),
                        null, null, null);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[PurplePunish] Failed to insert punishment: " + e.getMessage()
                    + " (SQLState=" + e.getSQLState() + ", code=" + e.getErrorCode() + ")", e);
            // On failure the input object comes back as is, with whatever id it already had.
            return p;
        }
    }

    /** Recupere une sanction par son id, ou vide. */
    public Optional<Punishment> getById(long id) {
        String sql = "SELECT * FROM pp_punishments WHERE id = ?";
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            st.setLong(1, id);
            try (ResultSet rs = st.executeQuery()) {
                // Only the first matching row is read; id is the primary key, so there is at most
                // one.
                return rs.next() ? Optional.of(read(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to query punishment by id", e);
            return Optional.empty();
        }
    }

    /** Recupere la sanction ACTIVE d'un type donne pour une cible, ou vide. */
    public Optional<Punishment> findActive(UUID target, PunishmentType type) {
        // Rows come newest first. The first one still in force is returned. Rows flagged active
        // but past their end are flagged inactive along the way, with the end date as revoke date
        // and no revoker. Rows that are neither in force nor expired are skipped.
        String sql = "SELECT * FROM pp_punishments WHERE target_uuid = ? AND type = ? AND active = 1 ORDER BY id DESC";
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, target.toString());
            st.setString(2, type.name());
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Punishment p = read(rs);
                    if (p.isCurrentlyActive()) {
                        return Optional.of(p);
                    }
                    // Actif en BDD mais deja expire : on le marque inactif
                    // au passage (lazy expiration).
                    if (p.hasExpired()) {
                        // Each call takes its own connection from the provider while this result
                        // set is still open.
                        markInactive(p.getId(), null, null, p.getEndDate());
                    }
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to query active punishment", e);
            return Optional.empty();
        }
    }

    /** Historique complet (toutes sanctions, actives et revoques) d'une cible. */
    public List<Punishment> getHistory(UUID target, int limit, int offset) {
        // Paging with newest first. For example, limit 10 with offset 20 returns the 21st to 30th
        // most recent rows of the target.
        String sql = "SELECT * FROM pp_punishments WHERE target_uuid = ? ORDER BY id DESC LIMIT ? OFFSET ?";
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, target.toString());
            st.setInt(2, limit);
            st.setInt(3, offset);
            // readList executes the statement, so the parameters must all be set before this call.
            return readList(st);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to query history", e);
            return List.of();
        }
    }

    /** Recupere toutes les sanctions ACTIVES d'un type donne (toutes cibles confondues). */
    public List<Punishment> getAllActive(PunishmentType type) {
        // Filters on the stored flag only, so it can include punishments whose end date has passed
        // but whose flag has not been cleared yet.
        String sql = "SELECT * FROM pp_punishments WHERE type = ? AND active = 1 ORDER BY id DESC";
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, type.name());
            return readList(st);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to query all active by type", e);
            return List.of();
        }
    }

    /**
     * Recupere une page des sanctions ACTIVES d'un type donne, triee de
     * la plus recente a la plus ancienne.
     */
    public List<Punishment> getActiveByType(PunishmentType type, int limit, int offset) {
        // Same paging rule as getHistory, restricted to rows flagged active of one type.
        String sql = "SELECT * FROM pp_punishments WHERE type = ? AND active = 1 ORDER BY id DESC LIMIT ? OFFSET ?";
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, type.name());
            st.setInt(2, limit);
            st.setInt(3, offset);
            return readList(st);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to query active by type", e);
            return List.of();
        }
    }

    /** Number of history rows of a target, for the last page number. */
    public int countHistory(UUID target) {
        // Counts every row of the target, whether active or revoked, so it pairs with getHistory's
        // paging.
        return count("SELECT COUNT(*) FROM pp_punishments WHERE target_uuid = ?", target.toString());
    }

    /** Number of active rows of a type, for the last page number. */
    public int countActiveByType(PunishmentType type) {
        // Counts the same rows getActiveByType pages over; expired rows still flagged active are
        // included.
        return count("SELECT COUNT(*) FROM pp_punishments WHERE type = ? AND active = 1", type.name());
    }

    /**
     * Returns 0 both when the query fails and when it returns no row, so callers cannot tell an
     * error from an empty table.
     */
    private int count(String sql, String param) {
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, param);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to count punishments", e);
            return 0;
        }
    }

    /** Marque une sanction comme revoquee/expiree. */
    public boolean markInactive(long id, UUID revokerUuid, String revokerName, Instant revokeDate) {
        // Used both for revocations by a person and for lazy expiry. It also overwrites any
        // earlier revoker data on the row. It returns true only if a row with this id exists.
        String sql = "UPDATE pp_punishments SET active = 0, revoker_uuid = ?, revoker_name = ?, revoke_date = ? WHERE id = ?";
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            if (!conn.getAutoCommit()) {
                conn.setAutoCommit(true);
            }
            // A null revoker is stored as SQL NULL, which read maps back to null and
            // MessageManager shows as the console label.
            st.setString(1, revokerUuid == null ? null : revokerUuid.toString());
            st.setString(2, revokerName);
            // NULL SQL exact (pas une chaine vide) quand pas de date.
            if (revokeDate == null) st.setNull(3, java.sql.Types.BIGINT);
            else st.setLong(3, revokeDate.toEpochMilli());
            st.setLong(4, id);
            return st.executeUpdate() > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[PurplePunish] Failed to mark inactive: " + e.getMessage(), e);
            return false;
        }
    }

    // Cache joueurs (pseudo <-> uuid, detection Bedrock, derniere IP)

    /**
     * Enregistre/actualise un joueur connu dans l'index.
     */
    public void rememberPlayer(UUID uuid, String name, boolean bedrock, String ip) {
        // An empty or null name would leave nothing to look up by, so such calls do nothing.
        if (uuid == null || name == null || name.isEmpty()) return;
        // Upsert keyed on the uuid primary key: a known player gets name, flag, IP and last_seen
        // overwritten. Several uuids may share one name_lower.
        String sql = provider.isMySQL()
                ? "INSERT INTO pp_players (uuid, name, name_lower, bedrock, last_ip, last_seen) "
                    + "VALUES (?,?,?,?,?,?) ON DUPLICATE KEY UPDATE "
                    + "name = VALUES(name), name_lower = VALUES(name_lower), "
                    + "bedrock = VALUES(bedrock), last_ip = VALUES(last_ip), "
                    + "last_seen = VALUES(last_seen)"
                : "INSERT INTO pp_players (uuid, name, name_lower, bedrock, last_ip, last_seen) "
                    + "VALUES (?,?,?,?,?,?) ON CONFLICT(uuid) DO UPDATE SET "
                    + "name = excluded.name, name_lower = excluded.name_lower, "
                    + "bedrock = excluded.bedrock, last_ip = excluded.last_ip, "
                    + "last_seen = excluded.last_seen";
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            if (!conn.getAutoCommit()) {
                conn.setAutoCommit(true);
            }
            st.setString(1, uuid.toString());
            st.setString(2, name);
            // Locale.ROOT keeps lowercasing independent of the server's default locale, so the
            // stored key matches the one findUuidByName computes.
            st.setString(3, name.toLowerCase(Locale.ROOT));
            st.setInt(4, bedrock ? 1 : 0);
            st.setString(5, ip);
            // last_seen decides which uuid wins when several share a name, and orders name
            // suggestions.
            st.setLong(6, System.currentTimeMillis());
            st.executeUpdate();
        } catch (SQLException e) {
            // Logged at FINE only, so a failed cache update stays out of normal logs.
            logger.log(Level.FINE, "[PurplePunish] Failed to remember player " + name, e);
        }
    }

    /**
     * Resout un pseudo en UUID : d'abord via la table pp_players, puis,
     * par repli, via l'historique des sanctions.
     */
    public Optional<UUID> findUuidByName(String name) {
        // The cache is tried first, and the most recently seen uuid wins. The fallback scans
        // punishment targets by lowered name, newest punishment first.
        if (name == null || name.isEmpty()) return Optional.empty();
        String lower = name.toLowerCase(Locale.ROOT);
        Optional<UUID> fromCache = queryUuid(
                "SELECT uuid FROM pp_players WHERE name_lower = ? ORDER BY last_seen DESC", lower);
        if (fromCache.isPresent()) return fromCache;
        return queryUuid(
                "SELECT target_uuid AS uuid FROM pp_punishments WHERE LOWER(target_name) = ? ORDER BY id DESC", lower);
    }

    /**
     * Only the first row counts. A stored value that is not a valid UUID throws
     * IllegalArgumentException, which is caught and gives an empty result.
     */
    private Optional<UUID> queryUuid(String sql, String lowerName) {
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, lowerName);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) return Optional.of(UUID.fromString(rs.getString("uuid")));
            }
        } catch (SQLException | IllegalArgumentException e) {
            logger.log(Level.FINE, "[PurplePunish] Name lookup failed for " + lowerName, e);
        }
        return Optional.empty();
    }

    /**
     * Resout un UUID en dernier pseudo connu : d'abord via la table
     * pp_players, puis repli sur le dernier nom enregistre dans les
     * sanctions.
     */
    public Optional<String> findNameByUuid(UUID uuid) {
        if (uuid == null) return Optional.empty();
        Optional<String> fromCache = queryName(
                "SELECT name FROM pp_players WHERE uuid = ?", uuid, "name");
        if (fromCache.isPresent()) return fromCache;
        // Rows with a null target_name are excluded, so the fallback returns the newest name
        // actually recorded.
        return queryName(
                "SELECT target_name FROM pp_punishments WHERE target_uuid = ? AND target_name IS NOT NULL ORDER BY id DESC",
                uuid, "target_name");
    }

    private Optional<String> queryName(String sql, UUID uuid, String column) {
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, uuid.toString());
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    // ofNullable keeps a null column value from throwing; it becomes an empty
                    // Optional.
                    return Optional.ofNullable(rs.getString(column));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.FINE, "[PurplePunish] UUID lookup failed for " + uuid, e);
        }
        return Optional.empty();
    }

    /** Pseudos connus commencant par un prefixe (autocompletion commandes). */
    public List<String> findNamesStartingWith(String prefix, int limit) {
        String sql = "SELECT name FROM pp_players WHERE name_lower LIKE ? ORDER BY last_seen DESC LIMIT ?";
        List<String> out = new ArrayList<>();
        try (Connection conn = provider.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            // Removing % stops the typed text from adding its own wildcards, and one trailing %
            // makes a prefix match. For example, "Ste" becomes "ste%", which matches name_lower
            // values such as "steve".
            st.setString(1, prefix.toLowerCase(Locale.ROOT).replace("%", "") + "%");
            st.setInt(2, limit);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) out.add(rs.getString("name"));
            }
        } catch (SQLException e) {
            logger.log(Level.FINE, "[PurplePunish] Name suggestion query failed", e);
        }
        return out;
    }

    /**
     * Callers pass an already parameterized statement; the result set is closed here, and the
     * statement is closed by the caller.
     */
    private List<Punishment> readList(PreparedStatement st) throws SQLException {
        List<Punishment> out = new ArrayList<>();
        try (ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                out.add(read(rs));
            }
        }
        return out;
    }

    /**
     * Columns are read by name, so the mapping does not depend on column order in SELECT *.
     * Nullable UUID columns map to null instead of being parsed.
     */
    private Punishment read(ResultSet rs) throws SQLException {
        UUID target = UUID.fromString(rs.getString("target_uuid"));
        String targetName = rs.getString("target_name");
        String operatorUuidStr = rs.getString("operator_uuid");
        UUID operatorUuid = operatorUuidStr == null ? null : UUID.fromString(operatorUuidStr);
        String operatorName = rs.getString("operator_name");
        String reason = rs.getString("reason");
        Instant start = Instant.ofEpochMilli(rs.getLong("start_date"));
        long duration = rs.getLong("duration_millis");
        // Any value other than 1 reads as inactive.
        boolean active = rs.getInt("active") == 1;
        String revokerUuidStr = rs.getString("revoker_uuid");
        UUID revokerUuid = revokerUuidStr == null ? null : UUID.fromString(revokerUuidStr);
        String revokerName = rs.getString("revoker_name");
        // getLong() renvoie 0 pour un NULL : wasNull() distingue l'absence
        // de date d'une vraie valeur 0.
        long revokeMs = rs.getLong("revoke_date");
        Instant revokeDate = revokeMs == 0 && rs.wasNull() ? null : Instant.ofEpochMilli(revokeMs);
        // The stored text must be an existing constant name; insert writes type.name(), so values
        // it stores always match.
        PunishmentType type = PunishmentType.valueOf(rs.getString("type"));

        return new Punishment(
                rs.getLong("id"), type, target, targetName,
                operatorUuid,
                operatorName, reason, start, duration, active,
                revokerUuid, revokerName, revokeDate
        );
    }
}
