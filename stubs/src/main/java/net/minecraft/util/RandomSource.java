// Plain stand-in of the host's API for this mod: RandomSource.
package net.minecraft.util;

import java.util.Random;

/** Source of random numbers. */
public interface RandomSource {
    /** A new source with a random seed. */
    static RandomSource m_216327_() {
        return new JavaRandom(new Random());
    }

    /** nextInt in [0, bound) */
    int m_188503_(int bound);

    /** nextDouble in [0, 1) */
    double m_188500_();

    /** nextFloat in [0, 1) */
    float m_188501_();

    /** The java.util.Random backed source. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) {
            this.random = random;
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }
    }
}
