// Stand-in for the game's MouseButtonInfo: which mouse button an event is about (0 = left, 1 = right).
package net.minecraft.client.input;

public record MouseButtonInfo(int button) {
}
