// Stand-in for the game's TicketType: a kind of chunk ticket, with its timeout in ticks (0 = never expires); its flags are not modelled.
package net.minecraft.server.level;

public class TicketType {
    private final long timeout;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
    }

    public long timeout() {
        return timeout;
    }
}
