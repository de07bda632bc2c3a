/*
 * Picks random integers from one Random shared by all callers.
 */
package com.fenvalix.common.util;

import java.util.Random;

public class RandUtil {

    private static final Random random = new Random();

    /**
     * A uniform random number from min to max, both included.
     */
    public static int range(int min, int max) {
        // range(3, 5) calls nextInt(3), which yields 0 to 2, so 3 to 5. max below min makes the
        // bound non-positive and nextInt throws.
        return min + random.nextInt(max - min + 1);
    }
}
