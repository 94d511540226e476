/*
 * Stand-in for Fabric's version: dotted numbers, compared number by number, a missing number
 * counting as 0 (26.2 equals 26.2.0, 26.10 is above 26.2).
 */
package net.fabricmc.loader.api;

import java.util.Arrays;

public final class Version implements Comparable<Version> {
    private final int[] numbers;

    private Version(int[] numbers) {
        this.numbers = numbers;
    }

    public static Version parse(String version) {
        return new Version(Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int compared = Integer.compare(i < numbers.length ? numbers[i] : 0,
                    i < other.numbers.length ? other.numbers[i] : 0);
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }
}
