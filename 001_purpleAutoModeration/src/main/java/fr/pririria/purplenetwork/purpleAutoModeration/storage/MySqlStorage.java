/*
 * Gives the shared SQL storage the three MySQL-specific pieces it needs. The first is a JDBC
 * connection built from the host, port, database and credentials in the storage config. The second
 * is the auto-increment id column definition. The third is index creation that first checks
 * whether the index already exists.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.storage;

import fr.pririria.purplenetwork.purpleAutoModeration.config.StorageConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/** MySQL / MariaDB backend, driver provided by the server. The constructor does not connect. */
final class MySqlStorage extends AbstractSqlStorage {

    private final StorageConfig config;

    MySqlStorage(StorageConfig config, Logger log) {
        super(config.tablePrefix(), log);
        this.config = config;
    }

    @Override
    protected Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + config.mysqlHost() + ":" + config.mysqlPort()
                + "/" + config.mysqlDatabase(), config.mysqlUsername(), config.mysqlPassword());
    }

    @Override
    protected String idColumnDdl() {
        return "id BIGINT AUTO_INCREMENT PRIMARY KEY";
    }

    /** MySQL has no CREATE INDEX IF NOT EXISTS, so the index is looked up first. */
    @Override
    protected void createIndex(Statement st, String indexName, String table, String columns) throws SQLException {
        // The lookup is limited to the current database through DATABASE(), so an index of the
        // same name in another schema does not count.
        try (PreparedStatement ps = st.getConnection().prepareStatement(
                "SELECT COUNT(*) FROM information_schema.statistics"
                        + " WHERE table_schema = DATABASE() AND table_name = ? AND index_name = ?")) {
            ps.setString(1, table);
            ps.setString(2, indexName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    return;
                }
            }
        }
        // This is reached only when the count is zero. A later call with the same index name
        // returns early, so schema setup can run again on every start.
        st.executeUpdate("CREATE INDEX " + indexName + " ON " + table + " (" + columns + ")");
    }
}
