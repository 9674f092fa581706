package t3.utils.prefs;

import t3.utils.settings.AppSettings;

/**
 * Preferences of the document trees.
 */
public final class TreePreferences {

    public static final String EXPAND_FIRST = "tree.expand.first";

    private static final TreePreferences instance = new TreePreferences();

    public static TreePreferences getInstance() {
        return instance;
    }

    /** Whether the first document of a page opens expanded. */
    public boolean isExpandFirstDocument() {
        return Boolean.parseBoolean(AppSettings.getInstance().getProperty(EXPAND_FIRST, "true"));
    }
}
