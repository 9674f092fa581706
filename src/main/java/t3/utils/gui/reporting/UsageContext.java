package t3.utils.gui.reporting;

/**
 * What the user was doing, and where, when an error happened.
 */
public record UsageContext(String activity, String location) {

    public static UsageContext describe(String activity, String location) {
        return new UsageContext(activity, location);
    }
}
