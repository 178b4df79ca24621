// Stand-in for the game's Packet: marker for messages sent over a connection.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
