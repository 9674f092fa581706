/*
 * Holds a version as an int array that is fixed at construction, and orders versions by comparing
 * their numbers position by position.
 */
package t3.utils.connman.version;

import java.util.Arrays;

/**
 * A MongoDB server version such as 4.4.1, compared part by part.
 */
public final class ServerVersion implements Comparable<ServerVersion> {

    private final int[] parts;

    private ServerVersion(int[] parts) {
        this.parts = parts;
    }

    public static ServerVersion of(int... parts) {
        return new ServerVersion(parts.clone());
    }

    /**
     * Reads the leading numbers of a version text: "4.4.1-rc0" gives 4.4.1.
     */
    public static ServerVersion parse(String text) {
        // The text is split at dots and dashes, and parts are kept only up to the first
        // non-numeric one. So "5.0.0-rc1-7" gives 5.0.0, and text that starts with a letter gives
        // an empty version.
        return new ServerVersion(Arrays.stream(text.split("[.-]")).takeWhile(s -> s.matches("\\d+"))
                .mapToInt(Integer::parseInt).toArray());
    }

    public boolean isBefore(ServerVersion other) {
        return compareTo(other) < 0;
    }

    @Override
    public int compareTo(ServerVersion other) {
        // Missing trailing parts count as 0, so 4.4 equals 4.4.0. And 4.4.1 comes before 4.10
        // because at the second part 4 is less than 10.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return String.join(".", Arrays.stream(parts).mapToObj(String::valueOf).toArray(String[]::new));
    }
}
