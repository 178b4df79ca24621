// Stand-in for the game's BuiltInRegistries: the registries mods add entries to while they initialise.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.server.level.TicketType;

public final class BuiltInRegistries {
    public static final Registry<TicketType> TICKET_TYPE = new Registry<>(Registries.TICKET_TYPE);

    private BuiltInRegistries() {
    }
}
