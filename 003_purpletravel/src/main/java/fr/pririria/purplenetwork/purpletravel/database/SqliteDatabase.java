/*
 * Sets up a file-based SQLite store with the same tables as the MySQL backend: initialize resolves
 * the database file under the plugin's data folder, builds a single-connection HikariCP pool over
 * it and then calls createTables, and getSchema returns the tables in SQLite's dialect.
 */
package fr.pririria.purplenetwork.purpletravel.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;

import java.io.File;
import java.sql.SQLException;

public class SqliteDatabase extends Database {

    public SqliteDatabase(PurpleTravel plugin) {
        super(plugin);
    }

    @Override
    public void initialize() throws SQLException {
        // The configured name is resolved relative to the plugin data folder and may include
        // subdirectories; mkdirs creates any missing parents and returns false when they already
        // exist, a result that is ignored here.
        File file = new File(plugin.getDataFolder(), plugin.getSettings().getSqliteFile());
        file.getParentFile().mkdirs();

        HikariConfig config = new HikariConfig();
        config.setPoolName("PurpleTravel-SQLite");
        config.setDriverClassName("org.sqlite.JDBC");
        config.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
        // SQLite allows one writer at a time, so the pool holds a single connection and callers
        // queue for it; one that waits longer than 20 seconds for it gets an SQLException from
        // HikariCP.
        config.setMaximumPoolSize(1);
        config.setConnectionTimeout(20_000L);

        config.addDataSourceProperty("journal_mode", "WAL");
        config.addDataSourceProperty("synchronous", "NORMAL");
        config.addDataSourceProperty("foreign_keys", "true");

        this.dataSource = new HikariDataSource(config);
        createTables();
    }

    @Override
    public String getType() {
        return "SQLite";
    }

    @Override
    protected String[] getSchema() {
        // Differences from the MySQL schema follow SQLite's rules: booleans are INTEGER columns
        // holding 0 or 1, positions uses INTEGER PRIMARY KEY AUTOINCREMENT so ids come from the
        // rowid and ids of deleted rows are not handed out again, and constraints are unnamed.
        // Indexes cannot be declared inside CREATE TABLE here, so they are separate statements
        // placed after the tables they index; moving one ahead of its table would make it fail.
        return new String[]{
                "CREATE TABLE IF NOT EXISTS %p%meta (schema_version INTEGER NOT NULL)",

                "CREATE TABLE IF NOT EXISTS %p%users (" +
                        "uuid CHAR(36) NOT NULL PRIMARY KEY, " +
                        "username VARCHAR(16) NOT NULL, " +
                        "home_slots INTEGER NOT NULL DEFAULT 0, " +
                        "ignoring_requests INTEGER NOT NULL DEFAULT 0" +
                        ")",

                "CREATE TABLE IF NOT EXISTS %p%positions (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "x DOUBLE NOT NULL, " +
                        "y DOUBLE NOT NULL, " +
                        "z DOUBLE NOT NULL, " +
                        "yaw FLOAT NOT NULL, " +
                        "pitch FLOAT NOT NULL, " +
                        "world_name VARCHAR(255) NOT NULL, " +
                        "world_uuid CHAR(36), " +
                        "server_name VARCHAR(64)" +
                        ")",

                "CREATE TABLE IF NOT EXISTS %p%homes (" +
                        "uuid CHAR(36) NOT NULL PRIMARY KEY, " +
                        "owner_uuid CHAR(36) NOT NULL, " +
                        "name VARCHAR(64) NOT NULL, " +
                        "description TEXT, " +
                        "position_id INTEGER NOT NULL, " +
                        "is_public INTEGER NOT NULL DEFAULT 0, " +
                        "created_at BIGINT NOT NULL, " +
                        "updated_at BIGINT NOT NULL, " +
                        "UNIQUE (owner_uuid, name), " +
                        "FOREIGN KEY (owner_uuid) REFERENCES %p%users (uuid) ON DELETE CASCADE, " +
                        "FOREIGN KEY (position_id) REFERENCES %p%positions (id)" +
                        ")",

                "CREATE TABLE IF NOT EXISTS %p%warps (" +
                        "uuid CHAR(36) NOT NULL PRIMARY KEY, " +
                        "name VARCHAR(64) NOT NULL UNIQUE, " +
                        "description TEXT, " +
                        "position_id INTEGER NOT NULL, " +
                        "created_at BIGINT NOT NULL, " +
                        "updated_at BIGINT NOT NULL, " +
                        "FOREIGN KEY (position_id) REFERENCES %p%positions (id)" +
                        ")",

                "CREATE TABLE IF NOT EXISTS %p%user_positions (" +
                        "user_uuid CHAR(36) NOT NULL, " +
                        "type VARCHAR(16) NOT NULL, " +
                        "position_id INTEGER NOT NULL, " +
                        "PRIMARY KEY (user_uuid, type), " +
                        "FOREIGN KEY (position_id) REFERENCES %p%positions (id)" +
                        ")",

                "CREATE TABLE IF NOT EXISTS %p%cooldowns (" +
                        "user_uuid CHAR(36) NOT NULL, " +
                        "action VARCHAR(32) NOT NULL, " +
                        "end_time BIGINT NOT NULL, " +
                        "PRIMARY KEY (user_uuid, action)" +
                        ")",

                "CREATE TABLE IF NOT EXISTS %p%teleports (" +
                        "user_uuid CHAR(36) NOT NULL PRIMARY KEY, " +
                        "type VARCHAR(16) NOT NULL, " +
                        "position_id INTEGER, " +
                        "target_player VARCHAR(16), " +
                        "created_at BIGINT NOT NULL" +
                        ")",

                "CREATE INDEX IF NOT EXISTS %p%idx_homes_owner ON %p%homes (owner_uuid)",
                "CREATE INDEX IF NOT EXISTS %p%idx_homes_public ON %p%homes (is_public)",
                "CREATE INDEX IF NOT EXISTS %p%idx_users_name ON %p%users (username)"
        };
    }
}
