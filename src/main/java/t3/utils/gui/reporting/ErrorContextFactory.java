package t3.utils.gui.reporting;

import java.util.List;

import t3.utils.preferences.store.EnvironmentInfo;

/**
 * Builds the details of an error report from the connection, the usage and the environment.
 */
public final class ErrorContextFactory {

    private ErrorContextFactory() {
    }

    public static ErrorContext create(String connection, UsageContext usage, EnvironmentInfo environment) {
        return new ErrorContext(List.of("Connection: " + connection, "Where: " + usage.location() + "\n" + usage.activity(),
                environment.describe()), List.of());
    }
}
