// Stand-in for the game's DeltaTracker: the partial-tick time handed to HUD elements.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = runsNormally -> 1f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
