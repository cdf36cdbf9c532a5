package nz.org.telbero.engine;

import java.util.Random;

/**
 * The one source of random numbers for the engine, so that a seed makes a run repeatable.
 */
public class RandomSingleton {

    private static Random instance = new Random();

    public static Random get() {
        return instance;
    }

    public static void setSeed(Long seed) {
        instance = new Random(seed);
    }
}
