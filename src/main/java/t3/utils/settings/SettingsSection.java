package t3.utils.settings;

/**
 * One section of the settings file, see {@link SettingsStore}. Reads the settings as they are at
 * each call.
 */
public class SettingsSection {
    private final String name;

    SettingsSection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The value, or null when it is not set.
     */
    public String get(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String defaultValue) {
        return AppSettings.getInstance().getProperty(name + "." + key, defaultValue);
    }

    /**
     * Stores the value in the settings file.
     */
    public void set(String key, String value) {
        AppSettings.getInstance().setProperty(name + "." + key, value);
    }
}
