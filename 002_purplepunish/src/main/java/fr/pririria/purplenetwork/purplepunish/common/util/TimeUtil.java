package fr.pririria.purplenetwork.purplepunish.common.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Durations typed by staff ({@code 30m}, {@code 7d}, {@code 1d12h}, {@code perm}) and their display. */
public final class TimeUtil {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    private static final Pattern TOKEN = Pattern.compile("(?:\\d+(?:mo|[smhdwy]))+");
    private static final Pattern PART = Pattern.compile("(\\d+)(mo|[smhdwy])");

    private TimeUtil() {
    }

    /** Milliseconds of a duration token, 0 for {@code perm} (permanent), negative for anything else. */
    public static long parseDuration(String input) {
        if (input == null) return -1L;
        String s = input.trim().toLowerCase(Locale.ROOT);
        if (s.equals("perm") || s.equals("permanent")) return 0L;
        if (!TOKEN.matcher(s).matches()) return -1L;
        long total = 0L;
        Matcher m = PART.matcher(s);
        try {
            while (m.find()) {
                long unit = switch (m.group(2)) {
                    case "s" -> SECOND;
                    case "m" -> MINUTE;
                    case "h" -> HOUR;
                    case "d" -> DAY;
                    case "w" -> WEEK;
                    case "mo" -> MONTH;
                    default -> YEAR;
                };
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(m.group(1)), unit));
            }
        } catch (ArithmeticException | NumberFormatException e) {
            return -1L;
        }
        return total;
    }

    /** Compact form, e.g. {@code 1d 2h 5m}; zero units are left out. */
    public static String formatSimple(long millis) {
        return format(millis, "d", "h", "m", "s", "", " ");
    }

    /** Long form, e.g. {@code 1 day, 2 hours, 5 minutes}. */
    public static String formatRemaining(long millis) {
        return format(millis, " day", " hour", " minute", " second", "s", ", ");
    }

    private static String format(long millis, String d, String h, String m, String s, String plural, String separator) {
        long seconds = Math.max(0L, millis) / SECOND;
        long[] values = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {d, h, m, s};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Seconds are shown when nothing else is, so zero reads as "0s".
            if (values[i] == 0 && !(i == 3 && out.length() == 0)) continue;
            if (out.length() > 0) out.append(separator);
            out.append(values[i]).append(units[i]);
            if (values[i] != 1) out.append(plural);
        }
        return out.toString();
    }
}
