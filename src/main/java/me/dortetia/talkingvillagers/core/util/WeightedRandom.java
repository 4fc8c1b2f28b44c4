/*
 * Draws one list element at random, each weight floored at 1 so zero or negative weights still
 * keep the lowest chance; VoiceSelector uses it on voice weights.
 */
package me.dortetia.talkingvillagers.core.util;

import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;
import java.util.random.RandomGenerator;

public final class WeightedRandom {

    private WeightedRandom() {
    }

    /** Pick one element, with probability proportional to its weight (at least 1). */
    public static <T> Optional<T> pick(List<T> elements, ToIntFunction<T> weight, RandomGenerator random) {
        if (elements.isEmpty()) {
            return Optional.empty();
        }
        int total = 0;
        for (T element : elements) {
            total += Math.max(1, weight.applyAsInt(element));
        }
        // Example: weights 3, 1, 0 count as 3, 1, 1 for a total of 5; a roll of 3 drops to 0 and
        // then to -1, which picks the second element.
        int roll = random.nextInt(total);
        for (T element : elements) {
            roll -= Math.max(1, weight.applyAsInt(element));
            if (roll < 0) {
                return Optional.of(element);
            }
        }
        throw new IllegalStateException("unreachable");
    }
}
