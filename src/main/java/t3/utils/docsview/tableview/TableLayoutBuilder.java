package t3.utils.docsview.tableview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the rows and columns of a table level ({@link LevelLayout#finish}) and holds its layout.
 */
class TableLayoutBuilder {

    final TableDataSource source;
    private final Collection elements;
    private TableLayout layout;
    List<ColumnKey> keys = new ArrayList<>();
    List<LevelColumn> columns = new ArrayList<>();

    TableLayoutBuilder(TableDataSource source, Collection elements, TableLayout layout) {
        this.source = source;
        this.elements = elements;
        this.layout = layout;
    }

    /** All rows the level was given, before its config filters them. */
    Collection getElements() {
        return elements;
    }

    List<ColumnKey> getKeys() {
        return keys;
    }

    /** The columns, each told its position. */
    List<LevelColumn> getColumnList() {
        for (int i = 0; i < columns.size(); i++) {
            columns.get(i).index = i;
        }
        return columns;
    }

    TableLayout getLayout() {
        return layout;
    }

    void setLayout(TableLayout layout) {
        this.layout = layout;
    }

    /** The layout, which the level's config keeps for a rebuilt level. */
    TableLayout getDiffState() {
        return layout;
    }
}
