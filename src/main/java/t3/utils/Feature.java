package t3.utils;

import java.util.List;

import t3.utils.settings.AppSettings;

/**
 * Features that are either enabled by an edition ({@link #SQL_QUERY}), or switched on by a
 * setting ({@link #ACCESS_MANAGER}: {@code feature.access_manager=true}, off by default).
 */
public enum Feature {
    SQL_QUERY(null, Edition.PROFESSIONAL, Edition.ENTERPRISE),
    ACCESS_MANAGER("feature.access_manager");

    private final String settingKey;
    private final List<Edition> enablingEditions;

    Feature(String settingKey, Edition... editions) {
        this.settingKey = settingKey;
        this.enablingEditions = List.of(editions);
    }

    public List<Edition> getEnablingEditions() {
        return enablingEditions;
    }

    public boolean isEnabled() {
        if (settingKey != null) {
            return Boolean.parseBoolean(AppSettings.getInstance().getProperty(settingKey, "false"));
        }
        return enablingEditions.contains(AppInfo.getEdition());
    }
}
