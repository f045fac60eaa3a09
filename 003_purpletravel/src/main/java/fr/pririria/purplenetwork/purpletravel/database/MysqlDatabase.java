/*
 * Sets up a MySQL-backed store for the plugin: initialize builds a HikariCP pool from the plugin's
 * settings, stores it in the inherited dataSource field and then calls createTables, while
 * getSchema supplies the MySQL dialect of the table definitions and getType names the backend.
 * initialize has to run before anything uses the pool. Every table, index and constraint name in
 * the schema carries a %p% token that these statements leave unreplaced.
 */
package fr.pririria.purplenetwork.purpletravel.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.config.Settings;

import java.sql.SQLException;

public class MysqlDatabase extends Database {

    public MysqlDatabase(PurpleTravel plugin) {
        super(plugin);
    }

    @Override
    public void initialize() throws SQLException {
        Settings settings = plugin.getSettings();

        HikariConfig config = new HikariConfig();
        config.setPoolName("PurpleTravel-MySQL");
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setJdbcUrl("jdbc:mysql://" + settings.getMysqlHost() + ":" + settings.getMysqlPort()
                + "/" + settings.getMysqlDatabase() + settings.getMysqlParameters());
        config.setUsername(settings.getMysqlUsername());
        config.setPassword(settings.getMysqlPassword());

        // HikariCP reads the lifetime, keepalive and connection timeout values in milliseconds, so
        // the settings are taken in that unit.
        config.setMaximumPoolSize(settings.getPoolMaxSize());
        config.setMinimumIdle(settings.getPoolMinIdle());
        config.setMaxLifetime(settings.getPoolMaxLifetime());
        config.setKeepaliveTime(settings.getPoolKeepalive());
        config.setConnectionTimeout(settings.getPoolTimeout());

        // These are MySQL Connector/J properties: the driver caches prepared statements on the
        // client, up to 250 per connection and only for SQL of at most 2048 characters, and uses
        // server-side prepared statements.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        config.addDataSourceProperty("useServerPrepStmts", "true");

        // Constructing the HikariDataSource starts the pool at once, so a wrong host, port or
        // credentials surface here rather than at the first query; createTables is called only
        // after the field is set.
        this.dataSource = new HikariDataSource(config);
        createTables();
    }

    @Override
    public String getType() {
        return "MySQL";
    }

    /**
     * Rules the tables keep: a user holds each home name once (unique owner_uuid and name), and
     * deleting a user row cascades to that user's homes; warp names are unique across the table;
     * user_positions keeps one position per user and type, cooldowns one end time per user and
     * action, and teleports one row per user, whose position_id and target_player may be null.
     * Positions are separate rows referenced by id, and nothing cascades from homes, warps or
     * user_positions to them. The uuid columns are CHAR(36), the width of a hyphenated UUID
     * string.
     */
    @Override
    protected String[] getSchema() {
        // Statements are ordered parent-first: users and positions exist before homes, warps and
        // user_positions, whose foreign keys point at them, since MySQL rejects a foreign key to a
        // table that is not there yet. Each uses IF NOT EXISTS, so running the array on every
        // start leaves existing tables as they are, including ones whose columns differ from these
        // definitions.
        return new String[]{
                "CREATE TABLE IF NOT EXISTS %p%meta (schema_version INT NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

                "CREATE TABLE IF NOT EXISTS %p%users (" +
                        "uuid CHAR(36) NOT NULL PRIMARY KEY, " +
                        "username VARCHAR(16) NOT NULL, " +
                        "home_slots INT NOT NULL DEFAULT 0, " +
                        "ignoring_requests BOOLEAN NOT NULL DEFAULT FALSE, " +
                        "INDEX %p%idx_users_name (username)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

                "CREATE TABLE IF NOT EXISTS %p%positions (" +
                        "id BIGINT AUTO_INCREMENT PRIMARY KEY, " +
                        "x DOUBLE NOT NULL, " +
                        "y DOUBLE NOT NULL, " +
                        "z DOUBLE NOT NULL, " +
                        "yaw FLOAT NOT NULL, " +
                        "pitch FLOAT NOT NULL, " +
                        "world_name VARCHAR(255) NOT NULL, " +
                        "world_uuid CHAR(36), " +
                        "server_name VARCHAR(64)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

                "CREATE TABLE IF NOT EXISTS %p%homes (" +
                        "uuid CHAR(36) NOT NULL PRIMARY KEY, " +
                        "owner_uuid CHAR(36) NOT NULL, " +
                        "name VARCHAR(64) NOT NULL, " +
                        "description TEXT, " +
                        "position_id BIGINT NOT NULL, " +
                        "is_public BOOLEAN NOT NULL DEFAULT FALSE, " +
                        "created_at BIGINT NOT NULL, " +
                        "updated_at BIGINT NOT NULL, " +
                        "UNIQUE KEY %p%uq_homes (owner_uuid, name), " +
                        "INDEX %p%idx_homes_owner (owner_uuid), " +
                        "INDEX %p%idx_homes_public (is_public), " +
                        "CONSTRAINT %p%fk_homes_owner FOREIGN KEY (owner_uuid) REFERENCES %p%users (uuid) ON DELETE CASCADE, " +
                        "CONSTRAINT %p%fk_homes_position FOREIGN KEY (position_id) REFERENCES %p%positions (id)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

                "CREATE TABLE IF NOT EXISTS %p%warps (" +
                        "uuid CHAR(36) NOT NULL PRIMARY KEY, " +
                        "name VARCHAR(64) NOT NULL UNIQUE, " +
                        "description TEXT, " +
                        "position_id BIGINT NOT NULL, " +
                        "created_at BIGINT NOT NULL, " +
                        "updated_at BIGINT NOT NULL, " +
                        "CONSTRAINT %p%fk_warps_position FOREIGN KEY (position_id) REFERENCES %p%positions (id)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

                "CREATE TABLE IF NOT EXISTS %p%user_positions (" +
                        "user_uuid CHAR(36) NOT NULL, " +
                        "type VARCHAR(16) NOT NULL, " +
                        "position_id BIGINT NOT NULL, " +
                        "PRIMARY KEY (user_uuid, type), " +
                        "CONSTRAINT %p%fk_up_position FOREIGN KEY (position_id) REFERENCES %p%positions (id)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

                "CREATE TABLE IF NOT EXISTS %p%cooldowns (" +
                        "user_uuid CHAR(36) NOT NULL, " +
                        "action VARCHAR(32) NOT NULL, " +
                        "end_time BIGINT NOT NULL, " +
                        "PRIMARY KEY (user_uuid, action)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

                "CREATE TABLE IF NOT EXISTS %p%teleports (" +
                        "user_uuid CHAR(36) NOT NULL PRIMARY KEY, " +
                        "type VARCHAR(16) NOT NULL, " +
                        "position_id BIGINT, " +
                        "target_player VARCHAR(16), " +
                        "created_at BIGINT NOT NULL" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
        };
    }
}
