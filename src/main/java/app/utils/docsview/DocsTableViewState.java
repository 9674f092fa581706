package app.utils.docsview;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import t3.utils.docsview.tableview.SortOrder;
import t3.utils.docsview.tableview.LevelColumn;
import t3.utils.docsview.tableview.TableDataSource;
import t3.utils.swt.LayoutHelper;

/**
 * What the user did to a table's columns, kept while the view lives: their widths, which are
 * collapsed or marked, their order, and the order of the rows.
 */
public class DocsTableViewState {

    private static final int DEFAULT_WIDTH = 120;

    public final int collapsedWidth = LayoutHelper.scale(10);
    private final Map<String, Integer> widths = new HashMap<>();
    private final Set<String> collapsed = new HashSet<>();
    private final Set<String> marked = new HashSet<>();
    private Map<String, Integer> columnOrder = new HashMap<>();
    private app.utils.docsview.SortOrder sortOrder;
    private String rowSortField;
    private SortOrder rowSortOrder = SortOrder.NONE;

    private static String key(LevelColumn column) {
        return column.getName() + "@" + column.getColumnPath().asString(null);
    }

    public boolean isCollapsed(LevelColumn column) {
        return collapsed.contains(key(column));
    }

    public void collapse(LevelColumn column) {
        collapsed.add(key(column));
    }

    public void expand(LevelColumn column) {
        collapsed.remove(key(column));
    }

    public int getWidth(LevelColumn column) {
        return isCollapsed(column) ? collapsedWidth : widths.getOrDefault(key(column), LayoutHelper.scale(DEFAULT_WIDTH));
    }

    public void setWidth(LevelColumn column, int width) {
        widths.put(key(column), width);
    }

    /** Marks are kept per level, by its path. */
    public boolean isMarked(TableDataSource level, LevelColumn column) {
        return marked.contains(level.getPathString() + key(column));
    }

    public void setMarked(TableDataSource level, LevelColumn column, boolean mark) {
        if (mark) {
            marked.add(level.getPathString() + key(column));
        } else {
            marked.remove(level.getPathString() + key(column));
        }
    }

    /** The positions the user dragged the columns to, by field path. */
    public Map<String, Integer> getColumnOrder() {
        return columnOrder;
    }

    public void setColumnOrder(Map<String, Integer> columnOrder) {
        this.columnOrder = columnOrder;
    }

    /** The order of the columns; null for the order of the settings. */
    public app.utils.docsview.SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(app.utils.docsview.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /** The field the rows are sorted by; null when they are in the server's order. */
    public String getRowSortField() {
        return rowSortField;
    }

    public SortOrder getRowSortOrder() {
        return rowSortOrder;
    }

    public void setRowSort(String field, SortOrder order) {
        rowSortField = order == SortOrder.NONE ? null : field;
        rowSortOrder = order;
    }

    /** Forgets everything the user did. */
    public void clear() {
        widths.clear();
        collapsed.clear();
        marked.clear();
        columnOrder = new HashMap<>();
        sortOrder = null;
        setRowSort(null, SortOrder.NONE);
    }
}
