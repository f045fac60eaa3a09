/*
 * Opens a SQLite database at the configured file and gives the shared SQL storage its SQLite id
 * column definition.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

/** SQLite backend: one database file in the plugin folder, driver provided by the server. */
final class SqliteStorage extends AbstractSqlStorage {

    private final File file;

    SqliteStorage(File file, String tablePrefix, Logger log) {
        super(tablePrefix, log);
        this.file = file;
    }

    @Override
    protected Connection connect() throws SQLException {
        // Missing parent folders are created before connecting, so a path inside a
        // not-yet-existing folder works on first start.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    @Override
    protected String idColumnDdl() {
        // With AUTOINCREMENT, SQLite does not reuse the ids of deleted rows.
        return "id INTEGER PRIMARY KEY AUTOINCREMENT";
    }
}
