// Stand-in for the game's HolderLookup: only the Provider type that codec contexts take.
package net.minecraft.core;

public interface HolderLookup {
    /** Registry context handed to value inputs and outputs; the stand-in's codecs need none. */
    interface Provider {
    }
}
