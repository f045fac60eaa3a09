/*
 * Each lookup checks its sources in order and returns as soon as one answers. The online and
 * database steps run on the calling thread and return already-completed futures, so only the last
 * step, the platform lookup, may complete later. Any exception thrown along the way is logged and
 * becomes an empty result. remember feeds the stored-player table that the second step reads.
 */
package fr.pririria.purplenetwork.purplepunish.common.service;

import fr.pririria.purplenetwork.purplepunish.common.database.PunishmentRepository;
import fr.pririria.purplenetwork.purplepunish.common.geyser.GeyserSupport;
import fr.pririria.purplenetwork.purplepunish.common.platform.OnlinePlayer;
import fr.pririria.purplenetwork.purplepunish.common.platform.PlatformAdapter;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Name and UUID lookups: players online here first, then the players and punishments stored in
 * the database (so offline players are found), then the platform's own lookup. The futures never
 * complete exceptionally; an unknown player gives an empty Optional.
 */
public final class PlayerLookupService {

    private final PlatformAdapter platform;
    private final Logger logger;
    private final GeyserSupport geyser;
    private final PunishmentRepository repository;

    public PlayerLookupService(PlatformAdapter platform, Logger logger, GeyserSupport geyser, PunishmentRepository repository) {
        this.platform = platform;
        this.logger = logger;
        this.geyser = geyser;
        this.repository = repository;
    }

    public CompletableFuture<Optional<UUID>> lookupUuid(String name) {
        // The repository calls below run synchronously on the caller's thread, and this try turns
        // any exception they throw into a logged empty result.
        try {
            // The exact name leads, then its Bedrock variants.
            for (String candidate : geyser.nameCandidates(name)) {
                Optional<OnlinePlayer> online = platform.getOnlinePlayer(candidate);
                if (online.isPresent()) return CompletableFuture.completedFuture(Optional.of(online.get().getUniqueId()));
            }
            // This loop starts only after every candidate was tried online, so an online Bedrock
            // variant wins over a stored exact name.
            for (String candidate : geyser.nameCandidates(name)) {
                Optional<UUID> stored = repository.findUuidByName(candidate);
                if (stored.isPresent()) return CompletableFuture.completedFuture(stored);
            }
            // The platform gets only the name as typed, not its Bedrock variants, and a failed
            // future becomes an empty Optional.
            return platform.lookupUuid(name).exceptionally(ex -> Optional.empty());
        } catch (Exception ex) {
            logger.warning("[PurplePunish] UUID lookup failed for " + name + ": " + ex.getMessage());
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    public CompletableFuture<Optional<String>> lookupName(UUID uuid) {
        try {
            // A UUID is already exact, so no name variants are tried here.
            Optional<String> online = platform.getOnlinePlayer(uuid).map(OnlinePlayer::getName);
            if (online.isPresent()) return CompletableFuture.completedFuture(online);
            Optional<String> stored = repository.findNameByUuid(uuid);
            if (stored.isPresent()) return CompletableFuture.completedFuture(stored);
            return platform.lookupName(uuid).exceptionally(ex -> Optional.empty());
        } catch (Exception ex) {
            logger.warning("[PurplePunish] Name lookup failed for " + uuid + ": " + ex.getMessage());
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    /** Stores the player's name, UUID and address off the calling thread. */
    public void remember(UUID uuid, String name, String ip) {
        // The Bedrock check runs inside the task; nothing waits for the write or reports whether
        // it failed.
        platform.runAsync(() -> repository.rememberPlayer(uuid, name, geyser.isBedrock(uuid), ip));
    }
}
