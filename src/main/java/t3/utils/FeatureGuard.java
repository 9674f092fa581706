package t3.utils;

import org.eclipse.swt.widgets.Shell;

/**
 * Lets an action run only where its {@link Feature} is enabled.
 */
public final class FeatureGuard {

    private FeatureGuard() {
    }

    /**
     * True if the feature is enabled; otherwise tells the user which editions enable it and
     * answers false.
     */
    public static boolean allows(Shell shell, Feature feature) {
        if (feature.isEnabled()) {
            return true;
        }
        AppInfo.showRequiredEditions(shell, feature.getEnablingEditions());
        return false;
    }
}
