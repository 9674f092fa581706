/*
 * Two-valued enabled flag: of(true) gives ENABLED, and isEnabled is true only for ENABLED.
 */
package app.utils.docsview;

public enum EnabledState {

    ENABLED, DISABLED;

    public static EnabledState of(boolean enable) {

        return enable ? ENABLED : DISABLED;
    }

    public boolean isEnabled() {

        return this == ENABLED;
    }
}
