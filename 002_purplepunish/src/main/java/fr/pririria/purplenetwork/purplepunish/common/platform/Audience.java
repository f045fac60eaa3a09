package fr.pririria.purplenetwork.purplepunish.common.platform;

import java.util.UUID;

/**
 * Represents something that can receive a message: a player or the console.
 */
public interface Audience {

    String getName();

    UUID getUniqueId();

    boolean isPlayer();

    boolean isConsole();

    boolean hasPermission(String permission);

    void sendMessage(String message);

    /**
     * One sendMessage call per element, in iteration order. An exception stops the rest.
     */
    default void sendMessages(Iterable<String> messages) {
        for (String msg : messages) {
            sendMessage(msg);
        }
    }
}
