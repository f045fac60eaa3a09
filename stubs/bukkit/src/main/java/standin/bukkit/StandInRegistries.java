// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;

/** The registries behind {@link Registry}: a small fixed set of vanilla sounds. */
public final class StandInRegistries {
    /**
     * Only these twelve sounds exist, so lookups of any other vanilla sound give null, unlike the
     * server's full registry.
     */
    private static final String[] SOUND_KEYS = {
        "block.note_block.banjo", "block.note_block.pling", "block.note_block.bell", "block.note_block.harp",
        "entity.enderman.teleport", "entity.item.break", "entity.experience_orb.pickup", "entity.player.levelup",
        "entity.villager.no", "ui.button.click", "block.anvil.land", "block.portal.travel"
    };

    private StandInRegistries() {
    }

    private record KeyedSound(NamespacedKey key) implements Sound {
        @Override
        public NamespacedKey getKey() {
            return key;
        }
    }

    public static Registry<Sound> sounds() {
        Map<NamespacedKey, Sound> sounds = new LinkedHashMap<>();
        for (String key : SOUND_KEYS) {
            NamespacedKey k = NamespacedKey.minecraft(key);
            sounds.put(k, new KeyedSound(k));
        }
        return new Registry<>() {
            @Override
            public Sound get(NamespacedKey key) {
                return sounds.get(key);
            }

            @Override
            public Iterator<Sound> iterator() {
                return sounds.values().iterator();
            }
        };
    }
}
