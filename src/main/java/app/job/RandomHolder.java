package app.job;

import java.util.Random;

/**
 * Keeps a Random instance on hand
 */
public class RandomHolder {

    /**
     * Shared by all callers; Random is thread-safe, though threads contend on it.
     */
    public static final Random RANDOM = new Random();
}
