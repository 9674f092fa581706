package app.utils.docsview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import t3.utils.docsview.tableview.ColumnKey;
import t3.utils.docsview.tableview.TableDataSource;

/**
 * Row filters of a table level, from the rows selected in its layout: they hide rows by their
 * labels, so rows that come later (another page) show.
 */
public final class DataSourceOps {

    private DataSourceOps() {
    }

    /** The level without its selected rows. */
    public static TableDataSource cut(TableDataSource data) {
        return data.withSelection(labels(data, true));
    }

    /** The level with only its selected rows. */
    public static TableDataSource copy(TableDataSource data) {
        return data.withSelection(labels(data, false));
    }

    private static HashSet<String> labels(TableDataSource data, boolean selected) {
        List<ColumnKey> rows = new ArrayList<>(data.getRows());
        HashSet<String> labels = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            if (data.getLayoutBuilder().getRows().contains(i) == selected) {
                labels.add(rows.get(i).getLabel());
            }
        }
        return labels;
    }
}
