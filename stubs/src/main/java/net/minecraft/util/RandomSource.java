// Stand-in for Minecraft's RandomSource: a random generator of the game.
package net.minecraft.util;

import java.util.SplittableRandom;
import java.util.random.RandomGenerator;

public interface RandomSource extends RandomGenerator {

    static RandomSource create() {
        SplittableRandom random = new SplittableRandom();
        return random::nextLong;
    }
}
