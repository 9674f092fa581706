package t3.utils.preferences.store;

import t3.utils.settings.AppSettings;

/**
 * How documents are shown, read from the settings file at each call.
 */
public final class AppPreferences {

    public static final String PAGE_SIZE = "documents.page.size";
    public static final String SHOW_KEYS = "documents.show.keys";
    public static final String SHOW_VALUES = "documents.show.values";

    private static final AppPreferences instance = new AppPreferences();

    /** Whether values are shown in their type's colour. */
    public record DisplaySettings(boolean isShowValues) {
    }

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Documents per page, and array elements shown before the "more" row; -1 shows all.
     */
    public int getPageSize() {
        return AppSettings.getInstance().getIntProperty(PAGE_SIZE, 50);
    }

    /** Whether keys are shown with their type's icon. */
    public boolean isShowKeys() {
        return Boolean.parseBoolean(AppSettings.getInstance().getProperty(SHOW_KEYS, "true"));
    }

    public DisplaySettings getDisplaySettings() {
        return new DisplaySettings(Boolean.parseBoolean(AppSettings.getInstance().getProperty(SHOW_VALUES, "true")));
    }
}
