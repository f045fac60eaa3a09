// Stand-in for a Minecraft server's console output, not the real server: the lines a host or network prints, kept for tests.
package standin.bukkit;

import java.util.ArrayList;
import java.util.List;

/** Every line printed so far, optionally echoed to standard output, with a wait for a line to come. */
final class OutputLog {

    private final List<String> lines = new ArrayList<>();
    private int clearMark;
    volatile boolean echo;

    void print(String line) {
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
        if (echo) {
            synchronized (System.out) {
                System.out.println(line);
                System.out.flush();
            }
        }
    }

    List<String> output() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** The first line since the last {@link #clearOutput()} containing {@code fragment}, waiting for it; null on timeout. */
    String awaitOutput(String fragment, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines) {
            int from = clearMark;
            while (true) {
                for (int i = from; i < lines.size(); i++) {
                    if (lines.get(i).contains(fragment)) {
                        return lines.get(i);
                    }
                }
                from = lines.size();
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    void clearOutput() {
        synchronized (lines) {
            clearMark = lines.size();
        }
    }
}
