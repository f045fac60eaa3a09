package fr.pririria.purplenetwork.purpletravel.util;

/**
 * Helpers around the plugin's time formatting.
 */
public final class TimeUtil {
    private TimeUtil() {}

    /**
     * Formats a duration in seconds as a compact string using the highest 2
     * non-zero units, e.g. {@code 2j 4h}, {@code 4h 36m}, {@code 45s}, {@code now}.
     *
     * @param totalSeconds the duration to format.
     * @param now          translated string used when {@code totalSeconds <= 0}.
     */
    public static String format(long totalSeconds, String day, String hour, String minute, String second, String now) {
        if (totalSeconds <= 0) return now;

        // Example: 190000 gives d=2, h=4, m=46, s=40, so the result is "2j 4h" with the matching
        // unit strings.
        long d = totalSeconds / 86400;
        long h = (totalSeconds % 86400) / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        int parts = 0;
        if (d > 0) { sb.append(d).append(day); parts++; }
        // Only units above zero are shown, at most two, so they need not be adjacent: 86401 gives
        // "1j 1s".
        if (h > 0 && parts < 2) {
            if (parts > 0) sb.append(' ');
            sb.append(h).append(hour); parts++;
        }
        if (m > 0 && parts < 2) {
            if (parts > 0) sb.append(' ');
            sb.append(m).append(minute); parts++;
        }
        if (s > 0 && parts < 2) {
            if (parts > 0) sb.append(' ');
            sb.append(s).append(second); parts++;
        }
        if (parts == 0) return now;
        return sb.toString();
    }
}
