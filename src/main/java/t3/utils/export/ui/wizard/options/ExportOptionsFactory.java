package t3.utils.export.ui.wizard.options;

import app.utils.export.ExportSettings;

public final class ExportOptionsFactory {

    private ExportOptionsFactory() {
    }

    /**
     * Options with no sources yet and the preferences of the settings file.
     */
    public static ExportOptions create() {
        return new ExportOptions(new ExportSettings());
    }
}
