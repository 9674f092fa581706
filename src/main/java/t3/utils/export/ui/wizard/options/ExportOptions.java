package t3.utils.export.ui.wizard.options;

import java.util.ArrayList;
import java.util.List;

import app.utils.export.ExportSettings;
import t3.utils.export.source.ExportSource;

/**
 * What the export wizard starts from: the collections to export, or the selected and all
 * documents of a view, and the export preferences.
 */
public class ExportOptions {
    /** The documents selected in a view; null when exporting collections. */
    public ExportSource documentSource;
    /** All documents of the view. */
    public ExportSource itemsSource;
    /** The collections to export. */
    public final List<ExportSource> sources = new ArrayList<>();
    public final ExportSettings settings;

    ExportOptions(ExportSettings settings) {
        this.settings = settings;
    }
}
