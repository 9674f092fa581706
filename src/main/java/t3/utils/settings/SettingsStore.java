package t3.utils.settings;

/**
 * The settings file seen as named sections: the setting {@code key} of section {@code name} is
 * stored as {@code name.key} in {@link AppSettings}.
 */
public final class SettingsStore {
    private static final SettingsStore INSTANCE = new SettingsStore();

    private SettingsStore() {
    }

    public static SettingsStore getInstance() {
        return INSTANCE;
    }

    public SettingsSection getSection(String name) {
        return new SettingsSection(name);
    }
}
