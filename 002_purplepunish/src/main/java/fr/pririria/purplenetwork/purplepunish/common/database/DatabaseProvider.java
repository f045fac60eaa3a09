package fr.pririria.purplenetwork.purplepunish.common.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import fr.pririria.purplenetwork.purplepunish.common.config.ConfigManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * HikariCP pool over SQLite (a file in the data folder, the default) or MySQL/MariaDB
 * ({@code database.type: mysql} or {@code mariadb}).
 */
public final class DatabaseProvider {

    private final HikariDataSource dataSource;
    private final boolean mysql;

    public DatabaseProvider(ConfigManager config, File dataFolder, Logger logger) {
        String type = config.getString("database.type", "sqlite").toLowerCase(Locale.ROOT);
        this.mysql = type.equals("mysql") || type.equals("mariadb");
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("PurplePunish-" + type);
        if (mysql) {
            // The MySQL driver also speaks to MariaDB.
            hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
            hikari.setJdbcUrl("jdbc:mysql://" + config.getString("database.mysql.host", "localhost") + ":"
                    + config.getInt("database.mysql.port", 3306) + "/"
                    + config.getString("database.mysql.database", "purplepunish"));
            hikari.setUsername(config.getString("database.mysql.username", "root"));
            hikari.setPassword(config.getString("database.mysql.password", ""));
        } else {
            File db = new File(dataFolder, config.getString("database.sqlite.file", "punishments.db"));
            hikari.setDriverClassName("org.sqlite.JDBC");
            hikari.setJdbcUrl("jdbc:sqlite:" + db.getAbsolutePath());
            // findActive opens a second connection while its result set is still open, which
            // SQLite allows only with two connections and write-ahead logging.
            hikari.setMaximumPoolSize(2);
            hikari.addDataSourceProperty("journal_mode", "WAL");
        }
        this.dataSource = new HikariDataSource(hikari);
        logger.info("[PurplePunish] Database: " + (mysql ? "MySQL/MariaDB" : "SQLite"));
    }

    public boolean isMySQL() {
        return mysql;
    }

    /** A pooled connection; closing it returns it to the pool. */
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public void close() {
        dataSource.close();
    }
}
