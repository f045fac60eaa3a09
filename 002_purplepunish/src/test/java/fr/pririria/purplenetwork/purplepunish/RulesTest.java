/*
 * Calls TimeUtil and IpAddressUtil directly. A duration with several parts such as "1d12h" sums
 * its parts, and a day count too large for a long comes back negative. Milliseconds format back
 * into labelled parts, and IPv6 spellings, including IPv4-mapped ones, reduce to one form.
 */
package fr.pririria.purplenetwork.purplepunish;

import fr.pririria.purplenetwork.purplepunish.common.util.IpAddressUtil;
import fr.pririria.purplenetwork.purplepunish.common.util.TimeUtil;
import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the punish commands rest on that no job test reaches: durations of several parts, overflow, IPv6. */
class RulesTest {

    @Test
    void durationsOfSeveralPartsAndOverflow() {
        assertEquals(36L * 3600_000L, TimeUtil.parseDuration("1d12h"));
        assertTrue(TimeUtil.parseDuration("99999999999999999999d") < 0);
        // 90,061,000 ms is 86,400 s + 3,600 s + 60 s + 1 s, so the text has one of each unit.
        assertEquals("1d 1h 1m 1s", TimeUtil.formatSimple(90_061_000L));
    }

    @Test
    void ipv6AddressesNormalizeToOneSpelling() {
        assertEquals(Optional.of("2001:db8::1"), IpAddressUtil.normalize("2001:0DB8:0:0:0:0:0:1"));
        assertEquals(Optional.of("10.1.0.1"), IpAddressUtil.normalize("::ffff:10.1.0.1"));
        assertTrue(IpAddressUtil.isSameAddress("2001:db8::1", "2001:db8:0::0:1"));
    }
}
