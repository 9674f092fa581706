package t3.utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.settings.AppSettings;

/**
 * The program's name and running edition. No licence exists in this program, so it runs as the
 * free edition, which enables no {@link AppFeature}.
 */
public final class AppInfo {

    private static Edition edition;

    private AppInfo() {
    }

    public static String getName() {
        return "Eldanex";
    }

    public static synchronized Edition getEdition() {
        if (edition == null) {
            edition = Edition.FREE;
        }
        return edition;
    }

    /**
     * Forget the edition, so that it is worked out again on next use.
     */
    public static synchronized void reset() {
        edition = null;
    }

    public static boolean hasFeature(AppFeature feature) {
        return feature.getEnablingEditions().contains(getEdition());
    }

    /**
     * True if the running edition enables the feature; otherwise tells the user which editions
     * do, and answers false.
     */
    public static boolean isAllowed(Shell shell, AppFeature feature) {
        if (hasFeature(feature)) {
            return true;
        }
        showRequiredEditions(shell, feature.getEnablingEditions());
        return false;
    }

    static void showRequiredEditions(Shell shell, List<Edition> editions) {
        MessageDialog.openInformation(shell, getName(), "This feature requires "
                + editions.stream().map(Edition::getFullAppDisplayString)
                        .collect(Collectors.joining(" or ")) + ".");
    }

    /**
     * Debug mode is the setting {@code debug=true}.
     */
    public static boolean isDebugMode() {
        return Boolean.parseBoolean(AppSettings.getInstance().getProperty("debug", "false"));
    }
}
