package app.eldanex.gui;

import t3.utils.settings.SettingsSection;
import t3.utils.settings.SettingsStore;

/**
 * Where the program keeps what exports need between runs: the export preferences section of the
 * settings file.
 */
public final class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    private DataManager() {
    }

    public static DataManager getInstance() {
        return INSTANCE;
    }

    /**
     * The "ExportTab" section that ExportSettings reads.
     */
    public SettingsSection getSettings() {
        return SettingsStore.getInstance().getSection("ExportTab");
    }
}
