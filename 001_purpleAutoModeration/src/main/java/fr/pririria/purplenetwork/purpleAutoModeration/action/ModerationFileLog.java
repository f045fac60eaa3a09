package fr.pririria.purplenetwork.purpleAutoModeration.action;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

/**
 * Appends timestamped moderation entries to a plain-text log file.
 *
 * <p>Writes are synchronized and executed on the calling thread. The log
 * file's parent folder is created on construction if needed.
 */
public final class ModerationFileLog {

    /**
     * Local server time with no zone, so entries shift if the server's time zone changes.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final File file;
    private final Logger log;
    private final Object lock = new Object();

    public ModerationFileLog(File file, Logger log) {
        this.file = file;
        this.log = log;
        File parent = file.getParentFile();
        // A failed mkdirs only warns; each later append will then fail and log its own warning.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            log.warning("Could not create moderation log folder: " + parent);
        }
    }

    /**
     * Appends a single timestamped line to the log.
     *
     * @param line the entry to log
     */
    public void append(String line) {
        // The timestamp is taken before the lock, so under contention lines can land slightly out
        // of timestamp order.
        String stamped = "[" + LocalDateTime.now().format(TIMESTAMP) + "] " + line + System.lineSeparator();
        synchronized (lock) {
            // The file is opened in append mode for every line and closed right away, so no handle
            // stays open between calls. The lock only serializes writers within this instance.
            try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                writer.write(stamped);
            } catch (IOException e) {
                log.warning("Could not write to moderation log: " + e.getMessage());
            }
        }
    }
}
