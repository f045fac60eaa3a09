package fr.pririria.purplenetwork.purplepunish;

import fr.pririria.purplenetwork.purplepunish.common.util.Colors;
import fr.pririria.purplenetwork.purplepunish.common.util.IpAddressUtil;
import fr.pririria.purplenetwork.purplepunish.common.util.TimeUtil;
import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the punish commands rest on: durations, addresses and colours. */
class RulesTest {

    @Test
    void durationsParseAndFormat() {
        assertEquals(36L * 3600_000L, TimeUtil.parseDuration("1d12h"));
        assertEquals(0L, TimeUtil.parseDuration("perm"));
        // Not durations: the reason starts there.
        for (String s : new String[] {"2v2", "10", "", "d", "99999999999999999999d", "7d toxic"}) {
            assertTrue(TimeUtil.parseDuration(s) < 0, s);
        }
        assertEquals("1d 1h 1m 1s", TimeUtil.formatSimple(90_061_000L));
        assertEquals("0s", TimeUtil.formatSimple(0L));
        assertEquals("2 days, 1 hour", TimeUtil.formatRemaining(49 * 3600_000L));
    }

    @Test
    void addressesNormalizeToOneSpelling() {
        assertEquals(Optional.of("10.1.0.1"), IpAddressUtil.normalize("010.001.000.001"));
        assertEquals(Optional.of("2001:db8::1"), IpAddressUtil.normalize("2001:0DB8:0:0:0:0:0:1"));
        assertEquals(Optional.of("10.1.0.1"), IpAddressUtil.normalize("::ffff:10.1.0.1"));
        for (String s : new String[] {"256.1.1.1", "Steve", "example.com", "1.2.3", null}) {
            assertEquals(Optional.empty(), IpAddressUtil.normalize(s), s);
        }
        assertTrue(IpAddressUtil.isSameAddress("2001:db8::1", "[2001:db8:0::0:1]"));
        assertFalse(IpAddressUtil.isSameAddress("Steve", "Steve"));
        assertEquals(IpAddressUtil.punishmentUuid("10.1.0.1"), IpAddressUtil.punishmentUuid("10.1.0.1"));
        assertNotEquals(IpAddressUtil.punishmentUuid("10.1.0.1"), IpAddressUtil.punishmentUuid("10.1.0.2"));
    }

    @Test
    void colorsTranslateAndStrip() {
        assertEquals("§x§f§f§0§0§0§0§lHi §a!", Colors.colorize("<#ff0000>&lHi &A!"));
        assertEquals("Hi !", Colors.stripColor("<#ff0000>&lHi §x§f§f§0§0§0§0§a!"));
    }
}
