package fr.pririria.purplenetwork.purplepunish.common.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Literal IP addresses only (no DNS): one canonical spelling per address, and the stable UUID an
 * IP punishment is stored under.
 */
public final class IpAddressUtil {

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]+");

    private IpAddressUtil() {
    }

    /** The canonical form of a literal IPv4 or IPv6 address (IPv6 compressed, lower case); empty otherwise. */
    public static Optional<String> normalize(String input) {
        if (input == null) return Optional.empty();
        String s = input.trim();
        if (IPV4.matcher(s).matches()) {
            StringBuilder out = new StringBuilder();
            for (String part : s.split("\\.")) {
                int value = Integer.parseInt(part);
                if (value > 255) return Optional.empty();
                if (out.length() > 0) out.append('.');
                out.append(value);
            }
            return Optional.of(out.toString());
        }
        // Only hex digits, colons and dots reach InetAddress, so it parses a literal and never
        // resolves a name.
        if (s.indexOf(':') < 0 || !IPV6.matcher(s).matches()) return Optional.empty();
        try {
            InetAddress address = InetAddress.getByName(s);
            if (address instanceof Inet4Address) return Optional.of(address.getHostAddress());
            return address instanceof Inet6Address ? Optional.of(compress(address.getAddress())) : Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /** The same UUID for the same normalized address, on every server and after every restart. */
    public static UUID punishmentUuid(String normalizedIp) {
        return UUID.nameUUIDFromBytes(("PurplePunishIP:" + normalizedIp).getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isSameAddress(String a, String b) {
        Optional<String> left = normalize(a);
        return left.isPresent() && left.equals(normalize(b));
    }

    /** RFC 5952 text: the longest run of two or more zero groups becomes "::". */
    private static String compress(byte[] bytes) {
        int[] groups = new int[8];
        for (int i = 0; i < 8; i++) groups[i] = ((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff);
        int bestStart = -1;
        int bestLength = 1;
        for (int i = 0; i < 8; i++) {
            int j = i;
            while (j < 8 && groups[j] == 0) j++;
            if (j - i > bestLength) {
                bestStart = i;
                bestLength = j - i;
            }
            i = Math.max(i, j);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                out.append("::");
                i += bestLength - 1;
                continue;
            }
            if (out.length() > 0 && out.charAt(out.length() - 1) != ':') out.append(':');
            out.append(Integer.toHexString(groups[i]));
        }
        return out.toString();
    }
}
