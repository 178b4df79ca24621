// Stand-in for the game's NameAndId: a player's profile name and UUID.
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public record NameAndId(UUID id, String name) {
    /** The profile an offline-mode server gives a login name. */
    public static NameAndId offline(String name) {
        return new NameAndId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
