package fr.pririria.purplenetwork.purpletravel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.util.Text;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Rules the jobs rest on: positions crossing servers as JSON, names, placeholders.
 */
class RulesTest {

    @Test
    void positionJsonRoundTripKeepsEveryFieldAndNulls() {
        UUID world = UUID.randomUUID();
        Position full = Position.fromJson(new Position(1.5, -60, 3.25, 90f, -12.5f, "world", world, "lobby").toJson());
        assertEquals(1.5, full.getX());
        assertEquals(-60, full.getY());
        assertEquals(3.25, full.getZ());
        assertEquals(90f, full.getYaw());
        assertEquals(-12.5f, full.getPitch());
        assertEquals("world", full.getWorldName());
        assertEquals(world, full.getWorldUuid());
        assertEquals("lobby", full.getServerName());
        assertFalse(full.isOnServer("survival"));
        assertTrue(full.isOnServer("LOBBY"));

        Position bare = Position.fromJson(new Position(0, 0, 0, 0f, 0f, "world", null, null).toJson());
        assertNull(bare.getWorldUuid());
        assertNull(bare.getServerName());
        // An imported position without a server counts as local.
        assertTrue(bare.isOnServer("survival"));
    }

    @Test
    void namesAreShortWordsWithoutDots() {
        assertTrue(Text.isValidName("my_home-2"));
        assertFalse(Text.isValidName("Bob.base"));
        assertFalse(Text.isValidName("two words"));
        assertFalse(Text.isValidName(""));
        assertFalse(Text.isValidName(null));
        assertFalse(Text.isValidName("abcdefghijklmnopq"));
    }

    @Test
    void placeholdersTakeNullValuesAndTheMapStaysMutable() {
        Map<String, String> ph = Text.ph("SERVER", null, "HOME", "base");
        ph.put("PAGE", "2");
        assertEquals("base on  p2", Text.apply("%HOME% on %SERVER% p%PAGE%", ph));
    }
}
