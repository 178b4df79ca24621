// Stand-in for the game's TicketType: a kind of chunk ticket, with its timeout in ticks (0 = never expires).
package net.minecraft.server.level;

public class TicketType {
    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public long timeout() {
        return timeout;
    }

    public int flags() {
        return flags;
    }
}
