// Stand-in for the game's RandomSource: a seeded source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** Uniform in [0, 1). */
    double nextDouble();

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return random::nextDouble;
    }
}
