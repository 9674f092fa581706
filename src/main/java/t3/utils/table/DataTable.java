package t3.utils.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import com.google.common.collect.ImmutableList;

import t3.utils.gui.theming.Theme;
import t3.utils.layout.SelectionState;
import t3.utils.settings.SettingsSection;
import t3.text.TextUtils;

/**
 * A table of rows and {@link DataColumn}s on a {@link GridTable}: the rows are filled as they are
 * shown, the user selects rows and, by mouse or arrow keys, a focused cell in them.
 */
public class DataTable {

    /** Longest text of a cell, unless the settings say otherwise (table.maxTextLength). */
    private static final int MAX_TEXT_LENGTH = 256;
    private static final int HEADER_PADDING = 24;
    private static final int CELL_PADDING = 12;

    final Table table;
    private final int maxTextLength;
    private List rows = new ArrayList();
    private List<DataColumn> columns = new ArrayList<>();
    private final List<TableListener> selectionHandlers = new ArrayList<>();
    private DataColumn focusColumn;
    private DataColumn titleColumn;
    private Font titleFont;
    private boolean cellNavigation;
    private boolean alternatingRows;
    private boolean multiSelect;
    private Menu headerMenu;

    private DataTable(GridTable grid, SettingsSection settings) {
        table = grid.getTable();
        maxTextLength = Integer.parseInt(settings.getProperty("maxTextLength", String.valueOf(MAX_TEXT_LENGTH)));
        multiSelect = (table.getStyle() & SWT.MULTI) != 0;
        table.addListener(SWT.SetData, this::fill);
        table.addListener(SWT.MouseDown, this::focusAt);
        table.addListener(SWT.Selection, e -> selectionChanged());
        table.addListener(SWT.KeyDown, this::navigate);
        table.addListener(SWT.PaintItem, this::paintFocus);
        table.addListener(SWT.MenuDetect, this::chooseMenu);
        table.addListener(SWT.Dispose, e -> setTitleFont(null));
    }

    public static DataTable create(GridTable grid, SettingsSection settings) {
        return new DataTable(grid, settings);
    }

    /** Shows the rows in the columns, which are attached to this table; other columns go. */
    public void setInput(List rows, List<DataColumn> columns) {
        for (DataColumn old : this.columns) {
            if (!columns.contains(old) && old.column != null) {
                old.column.dispose();
            }
        }
        table.setItemCount(0);
        this.rows = rows;
        this.columns = new ArrayList<>(columns);
        if (!columns.contains(focusColumn)) {
            focusColumn = null;
        }
        table.setItemCount(rows.size());
    }

    private void fill(Event event) {
        TableItem item = (TableItem) event.item;
        int index = table.indexOf(item);
        if (index < 0 || index >= rows.size()) {
            return;
        }
        Object row = rows.get(index);
        item.setData(row);
        for (DataColumn column : columns) {
            int cell = table.indexOf(column.column);
            item.setText(cell, cellText(column, row));
            if (column == titleColumn) {
                item.setFont(cell, titleFont);
            }
        }
        if (alternatingRows && index % 2 == 1) {
            item.setBackground(Theme.getColor("table-alternate-row", table.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW)));
        }
    }

    private String cellText(DataColumn column, Object row) {
        return TextUtils.truncate(column.textOf(row).replace('\n', ' '), maxTextLength);
    }

    private DataColumn columnAt(TableItem item, int x, int y) {
        for (DataColumn column : columns) {
            if (item.getBounds(table.indexOf(column.column)).contains(x, y)) {
                return column;
            }
        }
        return null;
    }

    private void focusAt(Event event) {
        TableItem item = table.getItem(new Point(event.x, event.y));
        DataColumn column = item == null ? null : columnAt(item, event.x, event.y);
        if (column != null && column != focusColumn) {
            focusColumn = column;
            table.redraw();
            selectionChanged();
        }
    }

    /** Left and right move the focused cell while cell navigation is on. */
    private void navigate(Event event) {
        if (!cellNavigation || (event.keyCode != SWT.ARROW_LEFT && event.keyCode != SWT.ARROW_RIGHT) || columns.isEmpty()) {
            return;
        }
        List<DataColumn> shown = getColumnsInOrder();
        int next = shown.indexOf(focusColumn) + (event.keyCode == SWT.ARROW_LEFT ? -1 : 1);
        focusColumn = shown.get(Math.max(0, Math.min(shown.size() - 1, next)));
        event.doit = false;
        showColumn(focusColumn);
        table.redraw();
        selectionChanged();
    }

    private void paintFocus(Event event) {
        if (focusColumn != null && event.index == table.indexOf(focusColumn.column) && table.isSelected(table.indexOf((TableItem) event.item))) {
            Rectangle bounds = ((TableItem) event.item).getBounds(event.index);
            event.gc.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
            event.gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }

    /** The header shows its column's menu; the rows show the menu of the nearest parent that has one. */
    private void chooseMenu(Event event) {
        Point point = table.toControl(event.x, event.y);
        Rectangle area = table.getClientArea();
        Menu menu = null;
        if (point.y >= area.y && point.y < area.y + table.getHeaderHeight()) {
            DataColumn column = headerColumnAt(point.x);
            if (column != null && column.getMenuHandler() != null) {
                if (headerMenu != null) {
                    headerMenu.dispose();
                }
                menu = headerMenu = new Menu(table);
                column.getMenuHandler().accept(headerMenu);
            }
        } else {
            for (Control parent = table.getParent(); parent != null && menu == null; parent = parent.getParent()) {
                menu = parent.getMenu();
            }
        }
        table.setMenu(menu);
    }

    private DataColumn headerColumnAt(int x) {
        int left = -table.getHorizontalBar().getSelection();
        for (DataColumn column : getColumnsInOrder()) {
            left += column.getWidth();
            if (x < left) {
                return column;
            }
        }
        return null;
    }

    private List<DataColumn> getColumnsInOrder() {
        List<DataColumn> shown = new ArrayList<>();
        for (int index : table.getColumnOrder()) {
            shown.add((DataColumn) table.getColumn(index).getData());
        }
        return shown;
    }

    private void selectionChanged() {
        if (!multiSelect && table.getSelectionCount() > 1) {
            table.setSelection(table.getSelectionIndex());
        }
        CellSelection selection = getCellSelection();
        for (TableListener handler : new ArrayList<>(selectionHandlers)) {
            handler.selectionChanged(selection);
        }
    }

    /** The selected rows, in table order, with the focused column. */
    public CellSelection getCellSelection() {
        List selected = new ArrayList();
        int[] indices = table.getSelectionIndices();
        Arrays.sort(indices);
        for (int index : indices) {
            selected.add(rows.get(index));
        }
        return new CellSelection(selected, focusColumn);
    }

    /** Selects the rows of the selection, and its column when it has one. */
    public void selectCells(CellSelection selection) {
        table.setSelection(selection.getRowKeys().stream().mapToInt(rows::indexOf).filter(i -> i >= 0).toArray());
        selection.getFocusColumn().filter(columns::contains).ifPresent(column -> focusColumn = column);
        table.redraw();
    }

    public SelectionState getSelection() {
        return new SelectionState(Arrays.stream(table.getSelectionIndices()).sorted().boxed().toList(), columns.indexOf(focusColumn),
                table.getTopIndex());
    }

    public void setSelection(SelectionState selection) {
        table.setSelection(selection.rows().stream().mapToInt(Integer::intValue).filter(i -> i < rows.size()).toArray());
        focusColumn = getColumn(selection.column()).orElse(focusColumn);
        table.setTopIndex(selection.top());
        table.redraw();
    }

    /** Shows the cells of this column in the given font style (SWT.BOLD, SWT.ITALIC). */
    public void setTitleColumn(DataColumn column, int fontStyle) {
        FontData[] data = table.getFont().getFontData();
        for (FontData font : data) {
            font.setStyle(fontStyle);
        }
        setTitleFont(new Font(table.getDisplay(), data));
        titleColumn = column;
        table.clearAll();
    }

    private void setTitleFont(Font font) {
        if (titleFont != null) {
            titleFont.dispose();
        }
        titleFont = font;
    }

    public List<DataColumn> findColumns(String name) {
        return columns.stream().filter(column -> column.getName().equals(name)).toList();
    }

    /** The columns, in the order the user sees them after {@link #applyColumnOrder}. */
    public ImmutableList<DataColumn> getColumns() {
        return ImmutableList.copyOf(columns);
    }

    public Optional<DataColumn> getColumn(int index) {
        return index >= 0 && index < columns.size() ? Optional.of(columns.get(index)) : Optional.empty();
    }

    public int indexOf(DataColumn column) {
        return columns.indexOf(column);
    }

    /** Whether the user dragged the columns into another order than the table's. */
    public boolean isReordered() {
        return !getColumnsInOrder().equals(columns);
    }

    /** Takes over the order in which the user dragged the columns. */
    public void applyColumnOrder() {
        columns = getColumnsInOrder();
    }

    /** Sizes the column to its header and the text of its first rows. */
    public void packColumn(int index) {
        DataColumn column = columns.get(index);
        GC gc = new GC(table);
        try {
            int width = gc.textExtent(column.column.getText()).x + HEADER_PADDING;
            gc.setFont(column == titleColumn ? titleFont : table.getFont());
            for (Object row : rows.subList(0, Math.min(rows.size(), 100))) {
                width = Math.max(width, gc.textExtent(cellText(column, row)).x + CELL_PADDING);
            }
            column.setWidth(width);
        } finally {
            gc.dispose();
        }
    }

    public void expandColumns() {
        for (int i = 0; i < columns.size(); i++) {
            packColumn(i);
        }
    }

    public void collapseColumns() {
        columns.forEach(column -> column.setWidth(t3.utils.swt.LayoutHelper.scale(10)));
    }

    public void scrollTo(Object row) {
        int index = rows.indexOf(row);
        if (index >= 0) {
            table.showItem(table.getItem(index));
        }
    }

    public void showSelection() {
        table.showSelection();
    }

    public void showColumn(DataColumn column) {
        if (column != null && column.column != null) {
            table.showColumn(column.column);
        }
    }

    /** Fills the rows again. */
    public void refreshTable() {
        table.clearAll();
    }

    public void addFocusHandler(FocusListener handler) {
        table.addFocusListener(handler);
    }

    public void addKeyHandler(KeyListener handler) {
        table.addKeyListener(handler);
    }

    public void addMouseHandler(MouseListener handler) {
        table.addMouseListener(handler);
    }

    public void addSelectionHandler(TableListener handler) {
        selectionHandlers.add(handler);
    }

    public void setCellNavigation(boolean cellNavigation) {
        this.cellNavigation = cellNavigation;
    }

    public void setAlternatingRows(boolean alternatingRows) {
        this.alternatingRows = alternatingRows;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setHeaderVisible(boolean visible) {
        table.setHeaderVisible(visible);
    }

    public void setLinesVisible(boolean visible) {
        table.setLinesVisible(visible);
    }

    public Font getFont() {
        return table.getFont();
    }

    public boolean isDisposed() {
        return table.isDisposed();
    }

    public boolean setFocus() {
        return table.setFocus();
    }
}
