package t3.utils.columns;

import app.utils.docsview.AutoSizeMode;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsSection;

/**
 * How a table sizes its columns and whether it hides the _id columns; from the table settings
 * (table.autoSize: OFF, COMPACT or FULL; table.hideIdColumns).
 */
public record ColumnOptions(AutoSizeMode autoSizeMode, boolean hideIdColumns) {

    public static Builder create() {
        return new Builder();
    }

    public static final class Builder {
        private final SettingsSection settings = AppSettings.getInstance().getTableSettings();

        public ColumnOptions build() {
            return new ColumnOptions(AutoSizeMode.valueOf(settings.getProperty("autoSize", AutoSizeMode.OFF.name())),
                    Boolean.parseBoolean(settings.getProperty("hideIdColumns", "false")));
        }
    }
}
