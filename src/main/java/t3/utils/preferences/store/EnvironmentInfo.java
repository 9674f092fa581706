/*
 * Reads the host's operating system and Java runtime from system properties and formats them as
 * two labelled lines.
 */
package t3.utils.preferences.store;

/**
 * The system the program runs on, for error reports.
 */
public record EnvironmentInfo(String os, String java) {

    public static EnvironmentInfo current() {
        // A property that is unset shows as the word null.
        return new EnvironmentInfo(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"),
                System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
    }

    public String describe() {
        return "OS: " + os + "\nJava: " + java;
    }
}
