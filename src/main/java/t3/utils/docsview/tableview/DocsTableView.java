/*
 * A composite that shows one TableDataSource as a grid under a path toolbar, and turns user
 * actions into new data sources or state changes on its owner. Construction and updateData both go
 * through rebuild: the toolbar, table, handlers and fonts are made the first time, and the
 * columns, rows, title column and restored selection are refreshed on every call. Column widths,
 * collapse, marks and order live in the owner's DocsTableViewState. Changes to them are written
 * there and then passed back through owner.updateState and owner.showData. Selection is read from
 * the table's CellSelection and written back into the data source's layout with applyLayout, and
 * the grid can be copied as CSV or as RTF, HTML and text together.
 */
package t3.utils.docsview.tableview;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.core.edit.StyleProvider;
import t3.eldanex.gui.query.grid.GridEditor;
import t3.utils.ClipboardHelper;
import t3.utils.PlatformUtil;
import t3.utils.NodeVisitor;
import app.utils.docsview.AutoSizeMode;
import app.utils.docsview.ContextMenuInfo;
import app.utils.docsview.DataSourceOps;
import app.utils.docsview.DocsTableViewState;
import app.utils.docsview.DocsView;
import app.utils.docsview.DocsViewPanel;
import app.utils.docsview.DocumentEditor;
import app.utils.docsview.RefreshEvent;
import app.utils.docsview.SortOrder;
import t3.utils.docsview.header.ColumnDetailsProvider;
import app.utils.document.DocumentListSource;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import app.utils.document.ArrayNode;
import t3.utils.gui.PathToolbar;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;
import t3.utils.layout.SelectionState;
import t3.utils.text.TextRenderer;
import t3.utils.settings.AppSettings;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.table.DataColumn;
import t3.utils.table.DataTable;
import t3.utils.table.CellSelection;
import t3.utils.table.GridTable;
import t3.utils.table.NamedGridColumn;
import t3.utils.table.TableListener;
import t3.utils.text.Escapes;

public final class DocsTableView extends Composite implements DocsView, TableSelectionSupport
{
    private static final int MAX_TEXT_LENGTH = 256;
    private static final int DEFAULT_WIDTH = 10;
    public static final String BULLET_PREFIX = "• ";

    /**
     * Fixed at construction; later calls to setMultiSelect change only the table and not this
     * field.
     */
    private final boolean multiSelect;
    private final boolean autoSizeColumns;
    private final boolean showHeader;
    final DocsViewPanel owner;
    private boolean focusEnabled = true;
    final List<TableListener> listeners = new ArrayList<>();
    /**
     * Null until the first rebuild creates it, so getFirstSelected, getCurrentValue and canEdit
     * check it before use.
     */
    DataTable table;
    /**
     * The data source being shown; updateData replaces it, and most actions build a new source
     * from it and hand that to the owner.
     */
    TableDataSource docsData;
    final DocumentEditor documentEditor;
    final NodeVisitor valueFormatter;
    private final boolean showDetails;
    private final boolean toolbarVisible;
    /**
     * Read on every column build, so a change to its answer shows up at the next rebuild.
     */
    private final Supplier<Boolean> hideIdColumns;
    boolean autoSelect;
    /**
     * Starts with the config's added columns and grows with each addColumn call; the LinkedHashSet
     * keeps insertion order and drops an equal spec added twice.
     */
    private final Set<ColumnSpec> selectedColumns = new LinkedHashSet<>();
    final ShortcutTable shortcutTable;
    private List<DataColumn> columns;
    private SortOrder sortMode;
    private PathToolbar toolbar = null;
    private Font italicFont = null;
    private Font boldFont = null;
    private Font headerFont = null;
    protected FocusListener focusListener = null;

    public DocsTableView(
            final DocsViewPanel owner,
            final TableDataSource docsData,
            final SortOrder sortMode,
            final DocumentEditor documentEditor,
            final NodeVisitor valueFormatter,
            final boolean showDetails,
            final boolean multiSelect,
            final boolean autoSizeColumns,
            final boolean autoSelect,
            final boolean toolbarVisible,
            final boolean showHeader,
            final Supplier<Boolean> hideIdColumns)
    {
        super(owner, SWT.NONE);
        this.owner = owner;
        this.docsData = docsData;
        this.sortMode = sortMode;
        this.documentEditor = documentEditor;
        this.valueFormatter = valueFormatter;
        this.showDetails = showDetails;
        this.multiSelect = multiSelect;
        this.autoSizeColumns = autoSizeColumns;
        this.showHeader = showHeader;
        this.toolbarVisible = toolbarVisible;
        this.autoSelect = autoSelect;
        this.hideIdColumns = hideIdColumns;

        // Seeds the accumulated columns so that addColumn builds on the columns the config already
        // added, not just on the latest one.
        this.selectedColumns.addAll(docsData.getConfig().getAddedColumns());

        // The shortcut table is built before rebuild so that the key handler rebuild installs can
        // reach it through handleShortcut.
        this.shortcutTable = DocsTableShortcuts.create(this);
        setLayout(GridLayoutBuilder.fillDefaults().build());
        // Passes false so that building the view does not take focus; updateData passes true.
        this.rebuild(false);
    }

    public void setHeaderVisible(final boolean headerVisible)
    {
        table.setHeaderVisible(headerVisible);
    }

    @Override
    public boolean isReadOnly()
    {
        return documentEditor.isReadOnly();
    }

    @Override
    public boolean isEditingEnabled()
    {
        return documentEditor.isEditingEnabled();
    }

    public void setFocusEnabled(final boolean focusEnabled)
    {
        this.focusEnabled = focusEnabled;
    }

    public boolean updateData(final TableDataSource data)
    {
        // Always returns true once the new source is stored and the view rebuilt.
        this.docsData = data;
        rebuild(true);
        return true;
    }

    private void rebuild(final boolean setFocus)
    {
        // Replaces the constructor's layout with one that has no margins, spacing or padding, so
        // the toolbar and table fill the composite edge to edge.
        setLayout(GridLayoutBuilder.create().columns(1).equalWidth(false).margins(0, 0).spacing(0, 0).padding(0, 0, 0, 0).build());
        GridData tgd;
        if (toolbar == null)
        {
            toolbar = new PathToolbar(this, SWT.NONE);
            tgd = GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build();
            toolbar.setLayoutData(tgd);
        }
        else
        {
            tgd = (GridData) toolbar.getLayoutData();
        }
        // The toolbar's callback shows the chosen source through the owner, so clicking a path
        // entry navigates the same way the view's own actions do.
        toolbar.setPath(docsData.getPathNodes(), (Consumer<TableDataSource>) d -> owner.showData(d));
        // exclude takes the hidden toolbar out of the GridLayout, so it reserves no row height;
        // setVisible alone would leave an empty gap.
        tgd.exclude = !toolbarVisible;
        toolbar.setVisible(toolbarVisible);

        if (table == null)
        {
            final GridTable innerTable = GridTable.create(
                    this,
                    SWT.NONE,
                    multiSelect,
                    false,
                    true,
                    showHeader);
            GridDataBuilder gdb = GridDataBuilder.create().align(SWT.FILL, SWT.FILL);
            // Under a GridEditor the table gets a width hint of 0, so its preferred width does not
            // widen the parent, while grab still lets it fill the space it is given.
            if (owner.getEditor() instanceof GridEditor)
            {
                gdb = gdb.hint(0, SWT.DEFAULT);
            }
            innerTable.setLayoutData(gdb.grab(true, true).build());

            table = DataTable.create(innerTable, AppSettings.get().getTableSettings());
            // Attaches a listener that was stored before the table existed; once the table exists,
            // setFocusListener attaches new listeners directly.
            if (focusListener != null)
            {
                table.addFocusHandler(focusListener);
            }
            table.setCellNavigation(true);
            // Alternating row colours are turned on everywhere except on Windows with a dark
            // theme.
            if (!PlatformUtil.isWindows() || !ThemeManager.current.isDarkTheme())
            {
                table.setAlternatingRows(true);
            }

            table.addKeyHandler(new TableKeyHandler(this));
            table.addMouseHandler(new TableMouseHandler(this));
            table.addSelectionHandler(new TableSelectionHandler(this));

            // Dragging offers only plain text, built from the selected items; a DocumentRoot is
            // unwrapped first so the drag source gets the wrapped value.
            innerTable.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[]{ TextTransfer.getInstance() },
                    new TextDragSource(this, () -> (List) getSelectedItems().stream()
                            .map(d -> (d instanceof DocumentRoot ? ((DocumentRoot) d).unwrap() : d))
                            .collect(Collectors.toList())));

            // Fonts are native SWT resources, so any previous fonts are disposed before new ones
            // are made from the table font's FontData.
            disposeFonts();
            FontData[] fds = table.getFont().getFontData();
            for (final FontData fd : fds)
            {
                fd.setStyle(SWT.BOLD);
            }
            boldFont = new Font(getDisplay(), fds);
            // FontData is fetched again so the italic variant does not pick up the bold style just
            // set on the first array.
            fds = table.getFont().getFontData();
            for (final FontData fd : fds)
            {
                fd.setStyle(SWT.ITALIC);
            }
            italicFont = new Font(getDisplay(), fds);
            // The header font is built from the same italic FontData, so it matches italicFont in
            // style.
            headerFont = new Font(getDisplay(), fds);

            addDisposeListener(new DisposeHandler(this));
        }

        // Update columns (that might have changed)
        columns = buildColumns();
        table.setInput(Lists.newArrayList(docsData.getRows()), columns);

        // Only the first table column whose name matches the data source's named column becomes
        // the title column; when there is no match, the title column is left unset.
        docsData.findNamedColumn().ifPresent(tableColumn -> {
            final Iterator<DataColumn> columnIterator = table.findColumns(tableColumn.getName()).iterator();
            if (columnIterator.hasNext())
            {
                final DataColumn titleColumn = columnIterator.next();
                table.setTitleColumn(titleColumn, docsData.getConfig().getTitleMode());
            }
        });

        // Restoring the selection is queued on the UI thread to run after the current work, so the
        // widget may already be disposed when it runs, hence the check; Display.getCurrent() is
        // null off the UI thread, so rebuild must run on it.
        Display.getCurrent().asyncExec(() -> {
            if (table.isDisposed())
            {
                return;
            }
            table.setSelection(docsData.getLayoutBuilder().toSelection(table));
            refresh();
        });

        // Widths are set both before and after layout(true, true); the second call sets them again
        // once the table has its laid-out size.
        updateColumnWidths();

        layout(true, true);

        updateColumnWidths();

        if (setFocus && focusEnabled)
        {
            table.setFocus();
        }
    }

    public void updateColumnWidths()
    {
        // Stored widths are used whenever auto-sizing is off, either for this view or in the
        // owner's mode.
        final AutoSizeMode format = autoSizeColumns ? owner.getAutoSizeMode() : AutoSizeMode.OFF;
        // Redraw is turned off while many columns are resized, and the finally block turns it back
        // on even if a width update throws.
        setRedraw(false);
        try
        {
            if (format.isOff())
            {
                // Restore stored column widths
                for (final DataColumn column : columns)
                {
                    try
                    {
                        // Optional.get throws NoSuchElementException when the data source has no
                        // column with this name; the catch logs it, and that column keeps the
                        // width it already had.
                        final LevelColumn trueColumn = docsData.findColumnNamed(column.getName()).get();
                        final DocsTableViewState state = owner.getState();
                        if (state.isCollapsed(trueColumn))
                        {
                            column.setWidth(state.collapsedWidth);
                        }

                        column.setWidth(state.getWidth(trueColumn));
                    }
                    catch (final NoSuchElementException ignore)
                    {
                        Logger.error("No column found on data source for column" + column.getName());
                    }
                }
            }
            else
            {
                // Auto size columns
                for (final DataColumn column : columns)
                {
                    // packColumn sizes the column to its content; the result is then padded or
                    // capped. With a compact limit of 200, a packed width of 350 becomes 200,
                    // while 120 becomes 125 on Windows or macOS and stays 120 on Linux.
                    final int columnIndex = table.indexOf(column);
                    table.packColumn(columnIndex);
                    final int sizeLimit = format.getSizeLimit();
                    if (!format.isCompact() || column.getWidth() <= sizeLimit)
                    {
                        if (!PlatformUtil.isLinux())
                        {
                            column.setWidth(column.getWidth() + 5);
                        }
                    }
                    else
                    {
                        column.setWidth(sizeLimit);
                    }
                }
            }
        }
        finally
        {
            setRedraw(true);
        }
    }

    public void expandColumns() {
        table.expandColumns();
    }

    public void collapseColumns() {
         table.collapseColumns();
    }

    public void refresh()
    {
        documentEditor.refreshState();

        // Copies the table's current layout and cell selection back into the data source, so a
        // later rebuild can restore them through getLayoutBuilder().
        docsData.applyLayout(TableLayout.capture(table, table.getCellSelection()));

        // The toolbar shows the display columns for the focused column, or for null when no cell
        // has focus.
        toolbar.setPath(
                docsData.getDisplayColumns((LevelColumn) getFocusedColumn().orElse(null)),
                (Consumer<TableDataSource>) d -> owner.showData(d));
    }

    public void selectFirst()
    {
        // Iterables.getFirst returns the null default when there are no rows, which ends the
        // method.
        final ColumnKey value = Iterables.getFirst(docsData.getRows(), null);
        if (value == null)
        {
            return;
        }
        selectValue(value.getNode());
    }

    public void selectLast()
    {
        final ColumnKey value = Iterables.getLast(docsData.getRows(), null);
        if (value == null)
        {
            return;
        }
        selectValue(value.getNode());
    }

    public void selectFirstColumn()
    {
        // With no columns the column is null, so selectRow selects the row without a focus column;
        // a null current row selects nothing.
        selectRow(owner.getCurrentRow(), Iterables.getFirst(table.getColumns(), null));
    }

    public void selectLastColumn()
    {
        selectRow(owner.getCurrentRow(), Iterables.getLast(table.getColumns(), null));
    }

    /**
     * Finds the table column that shows the focused column and toggles its collapsed state.
     * With no focused column, toggleSort returns early.
     */
    public void selectCurrentRow()
    {
        final LevelColumn column = (LevelColumn) getFocusedColumn().orElse(null);

        toggleSort(tableColumnOf(column), column);
    }

    /** The table column that shows the given column, whatever the order of the table's columns. */
    private DataColumn tableColumnOf(LevelColumn column)
    {
        final int index = Iterables.indexOf(table.getColumns(), tableColumn -> tableColumn.getUserData(LevelColumn.class) == column);
        return table.getColumn(index).orElse(null);
    }

    public void toggleSort(DataColumn column, LevelColumn tableColumn)
    {
        // The method needs both the table column, whose width is changed, and the data-source
        // column, whose state is changed.
        if (tableColumn == null || column == null)
        {
            return;
        }

        final DocsTableViewState state = owner.getState();
        if (column != null)
        {
            // Expanding restores the width stored in the state, while collapsing shrinks the
            // column to DEFAULT_WIDTH scaled by LayoutHelper.scale; getHeaderText also empties the
            // header of a collapsed column.
            if (state.isCollapsed(tableColumn))
            {
                state.expand(tableColumn);
                column.setWidth(owner.getState().getWidth(tableColumn));
            }
            else
            {
                state.collapse(tableColumn);
                column.setWidth(LayoutHelper.scale(DEFAULT_WIDTH));
            }
            // The state is saved before the owner shows the same source again, so the next column
            // build reads the new collapsed flag.
            owner.updateState(docsData);
            owner.showData(docsData);
        }
    }

    private void toggleColumnState(final LevelColumn fieldColumn)
    {
        final DocsTableViewState state = owner.getState();
        // Flips the marked flag for this column in the current source; getColumnText then prefixes
        // marked headers with BULLET_PREFIX.
        state.setMarked(docsData, fieldColumn, !state.isMarked(docsData, fieldColumn));
        owner.updateState(docsData);
        owner.showData(docsData);
    }

    /**
     * Holds at most one node: the value of the focused column in the first selected row, or
     * nothing when getCurrentValue returns null.
     */
    public List getSelectedItems()
    {
        final List<DocumentNode> results = new ArrayList<>();
        final DocumentNode resourceRoot = getCurrentValue();
        if (resourceRoot != null)
        {
            results.add(resourceRoot);
        }
        return results;
    }

    @Override
    public boolean setFocus()
    {
        return table.setFocus();
    }

    public void toggleCurrent() {
        final LevelColumn fieldColumn = (LevelColumn) getFocusedColumn().orElse(null);
        if (fieldColumn == null)
        {
            return;
        }
        toggleColumnState(fieldColumn);
    }

    public void expandCell(final boolean openInParent)
    {
        final DocumentNode node = getCurrentValue();
        final LevelColumn fc = (LevelColumn) getFocusedColumn().orElse(null);
        if (node == null)
        {
            return;
        }
        if (fc == null)
        {
            return;
        }

        // Only OBJECT and ARRAY nodes can be opened: openInParent navigates the source to the node
        // itself, and otherwise the focused column is shown with the node's type.
        switch (node.getType())
        {
            case OBJECT, ARRAY:
                if (openInParent)
                {
                    owner.showData(docsData.navigateTo(node));
                }
                else
                {
                    owner.showData(docsData.withTypeOf(fc, node.getType()));
                }
                break;

            default:
                // No effect
        }
    }

    public void copyValue()
    {
        // Shows the parent source when there is one; at the top level nothing happens.
        docsData.getParent().ifPresent(parentDocsData -> owner.showData(parentDocsData));
    }

    public void selectNode()
    {
        owner.showData(docsData.getRoot());
    }

    private List<DataColumn> buildColumns()
    {
        // Keeps the sorted order and skips hidden columns, so the table's column order follows the
        // comparator.
        final List<DataColumn> rows = new ArrayList<>();
        for (final LevelColumn column : sortColumns())
        {
            if (isHiddenColumn(column))
            {
                continue;
            }

            rows.add(createColumnItem(column));
        }

        return rows;
    }

    private List<LevelColumn> sortColumns()
    {
        // Columns are keyed by the string form of their field path; reorderColumns stores the
        // custom order under the same keys.
        final List<String> names = docsData.getColumns().stream().map(
                col -> col.getFieldPath().asString(null)).collect(Collectors.toList());
        final Comparator<String> comp = createComparator(names);

        final List<LevelColumn> sorted = new ArrayList<>(docsData.getColumns());
        // List.sort is stable, so columns the comparator treats as equal keep the data source's
        // order.
        sorted.sort(Comparator.comparing(col -> col.getFieldPath().asString(null), comp));
        return sorted;
    }

    private Comparator<String> createComparator(final List<String> names)
    {
        // The owner's sort order picks the comparator; the sortMode field is used only to break
        // ties in the custom order.
        final SortOrder sortOrder = owner.getSortOrder();
        if (sortOrder != SortOrder.Custom)
        {
            return ColumnComparators.forOrder(sortOrder);
        }
        return ColumnComparators.custom(owner.getState().getColumnOrder(), names, sortMode);
    }

    private boolean isHiddenColumn(final LevelColumn column) {
        // ID columns are hidden only when the supplier says so and the source has more than one
        // column, so a table whose only column is an ID still shows it.
        return hideIdColumns.get()
                && column.getFieldInfo().isIdColumn()
                && docsData.getColumns().size() > 1;
    }

    private DataColumn createColumnItem(final LevelColumn column)
    {
        final DataColumn axisColumn = new NamedGridColumn(column.getName());
        final DocsTableViewState state = owner.getState();
        // The LevelColumn stored as user data is how getFocusedColumn, tableColumnOf and
        // reorderColumns map a table column back to the data source.
        axisColumn.setUserData(column);
        axisColumn.setText(getHeaderText(column, state));
        if (showDetails)
        {
            axisColumn.setDetailsProvider(new ColumnDetailsProvider(this, valueFormatter, column));
        }

        // The resize handler gets the collapsed width as it was when this column was built.
        final int currentSize = state.collapsedWidth;
        axisColumn.attach(table);
        axisColumn.addResizeHandler(new ColumnResizeHandler(this, axisColumn, column, state, currentSize));
        axisColumn.setWidth(owner.getState().getWidth(column));

        axisColumn.addClickHandler(new ColumnHeaderClickHandler(this, column, state));

        axisColumn.addMenuHandler(new ColumnMenuHandler(this, axisColumn, column, state));
        return axisColumn;
    }

    private String getHeaderText(final LevelColumn column, final DocsTableViewState state) {
        if (state.isCollapsed(column))
        {
            return "";
        }
        return getColumnText(column, state);
    }

    private String getColumnText(final LevelColumn column, final DocsTableViewState state)
    {
        // The name is escaped for header display before the marker is added; a marked column
        // "Name" reads "• Name".
        String text = Escapes.HEADER_TEXT.escape(column.getName());
        if (state.isMarked(docsData, column))
        {
            text = BULLET_PREFIX + text;
        }
        return text;
    }

    public void setLinesVisible(final boolean linesVisible)
    {
        table.setLinesVisible(linesVisible);
    }

    final boolean handleShortcut(final int keyCode, final int stateMask)
    {
        // The view's own shortcuts are tried first, and only unhandled keys go to the owner's
        // table; the result is true if either one handled the key.
        if (!shortcutTable.handle(keyCode, stateMask))
        {
            return owner.shortcuts.handle(keyCode, stateMask);
        }
        return true;
    }

    public ContextMenuInfo getFormat(final LevelColumn col, final List nodes)
    {
        return docsData.buildState(col, nodes);
    }

    public ContextMenuInfo getSelectionStyle()
    {
        // Builds context-menu state from the focused column, which may be null, and the selected
        // row keys.
        return docsData.buildState((LevelColumn) getFocusedColumn().orElse(null), getRows());
    }

    protected void disposeFonts()
    {
        if (boldFont != null)
            boldFont.dispose();
        if (italicFont != null)
            italicFont.dispose();
        if (headerFont != null)
            headerFont.dispose();
    }

    public void addListener(final TableListener listener)
    {
        listeners.add(listener);
    }

    public DocumentNode getFirstSelected()
    {
        if (table == null || table.isDisposed())
        {
            return null;
        }
        // Returns the node for the first selected row itself, whatever column has focus;
        // getCurrentValue instead finds the node shown in the focused column.
        final List<ColumnKey> keys = table.getCellSelection().getRowKeys();
        if (keys.isEmpty())
        {
            return null;
        }
        return keys.get(0).getNode();
    }

    public DocumentNode getCurrentValue()
    {
        if (table == null || table.isDisposed())
        {
            return null;
        }
        final List<ColumnKey> keys = table.getCellSelection().getRowKeys();
        if (keys.isEmpty())
        {
            return null;
        }
        // Null when no column has focus, or when the focused column has no node for the first
        // selected row.
        return (DocumentNode) getFocusedColumn().map(column ->
                ((LevelColumn) column).findNode(keys.get(0)).orElse(null)).orElse(null);
    }

    public List getSelectedRecords()
    {
        final List<DocumentRoot> records = new ArrayList<>();
        final Set<DocumentRoot> docs = new LinkedHashSet<>();

        final List<ColumnKey> keys = table.getCellSelection().getRowKeys();
        if (keys.isEmpty())
        {
            return records;
        }
        // Collapses rows into their document roots, first seen first: rows from roots A, A, B give
        // [A, B].
        for (int i = 0; i < keys.size(); i++)
        {
            final DocumentRoot r = keys.get(i).getNode().getDocumentRoot();
            if (!docs.contains(r))
            {
                docs.add(r);
                records.add(r);
            }
        }

        return records;
    }

    public List getSelectedCells()
    {
        final List list = new ArrayList<>();

        final List<ColumnKey> keys = table.getCellSelection().getRowKeys();
        if (keys.isEmpty())
        {
            return list;
        }
        for (int i = 0; i < keys.size(); i++)
        {
            list.add(keys.get(i).getNode());
        }

        return list;
    }

    public int getRowCount()
    {
        // Counts only the selected row keys, not all the rows in the source.
        return table.getCellSelection().getRowKeys().size();
    }

    public void selectAll()
    {
        // Selects every row in the data source, then refreshes the editor's state for the new
        // selection.
        table.selectCells(CellSelection.ofAll(docsData.getRows()));
        documentEditor.refreshState();
    }

    public void selectValue(final DocumentNode value)
    {
        final ColumnKey key = docsData.findRowFor(value);
        if (key == null)
        {
            return;
        }
        CellSelection listener = CellSelection.of(new ColumnKey[]{ key });
        table.selectCells(listener);
        // The captured layout keeps the index already in the data source's layout, so selecting a
        // value does not reset it.
        docsData.applyLayout(TableLayout.capture(table, listener).withIndex(docsData.getLayoutBuilder().getIndex()));
        documentEditor.refreshState();
        // On Linux the table is scrolled to the selection explicitly.
        if (PlatformUtil.isLinux())
        {
            table.showSelection();
        }
    }

    public void refreshTable() {
        table.refreshTable();
    }

    public void selectCell(final DocumentNode value)
    {
        selectRow(docsData.findRowFor(value), findColumnFor(value));
    }

    public void selectRow(final ColumnKey key, final DataColumn column)
    {
        if (key == null)
        {
            return;
        }
        // Selects a single row; when a column is given, that column also gets focus.
        CellSelection listener = CellSelection.of(new ColumnKey[]{ key });
        if (column != null)
        {
            listener = listener.withColumn(column);
        }
        table.selectCells(listener);
        docsData.applyLayout(TableLayout.capture(table, listener).withIndex(docsData.getLayoutBuilder().getIndex()));
        documentEditor.refreshState();
        if (PlatformUtil.isLinux())
        {
            table.showColumn(column);
        }
    }

    public DataColumn findColumnFor(final DocumentNode value)
    {
        LevelColumn column = null;
        DocumentNode item = value;
        // Walks up the parents until some column shows the node. A leaf inside an object that only
        // the "address" column shows misses at first, then matches through its parent, and the
        // "address" column is returned.
        while (item != null && column == null)
        {
            column = findColumn(item);
            item = item.getParent();
        }
        if (column == null)
        {
            return null;
        }
        return tableColumnOf(column);
    }

    private LevelColumn findColumn(final DocumentNode value)
    {
        final ColumnKey key = docsData.findRowFor(value);
        // A column matches only when the node it shows for the value's row equals the value, so
        // the result is the first data-source column that shows exactly this node.
        return docsData.getColumns().stream().filter(
                col -> col.findNode(key).filter(value::equals).isPresent()).findFirst().orElse(null);
    }

    public boolean containsValue(final DocumentNode value)
    {
        return findColumn(value) != null;
    }

    public void setFocusListener(final FocusListener listener)
    {
        focusListener = listener;
        if (table != null)
        {
            table.addFocusHandler(focusListener);
        }
    }

    public boolean canEdit()
    {
        // True while this composite is not disposed and the table has been created.
        return !LayoutHelper.isDisposed(this) && table != null;
    }

    public Optional getFocusedColumn()
    {
        // Maps the focused table column to the LevelColumn in its user data; callers cast the
        // result themselves.
        return table.getCellSelection().getFocusColumn().map(row -> row.getUserData(LevelColumn.class));
    }

    public void setValue(final DocumentNode node, final FieldType type, final Object value)
    {
        setValue(node, type, value, null);
    }

    public void setValue(final DocumentNode node, final FieldType type, final Object value, final StyleProvider styleProvider)
    {
        documentEditor.setValue(node, type, value, styleProvider);
    }

    public void setCellStyle(final RefreshEvent refreshEvent, final StyleProvider styleProvider)
    {
        documentEditor.apply(refreshEvent, styleProvider);
    }

    @Override
    public List getRows() {
        return table.getCellSelection().getRowKeys();
    }

    @Override
    public SelectionState getSelection() {
        return table.getSelection();
    }

    @Override
    public void setSelection(final SelectionState selection) {
        table.setSelection(selection);
    }

    @Override
    public void insertRows(List keys)
    {
        // Applies the current cell selection with the given row keys, and saves it into the data
        // source's layout without the stored index.
        CellSelection listener = table.getCellSelection().withRows(keys);
        table.selectCells(listener);
        docsData.applyLayout(TableLayout.capture(table, listener));
    }

    public void addColumn(final String name, final FieldType type)
    {
        selectedColumns.add(new ColumnSpec(name, type));
        // The new source's config holds every column added so far, not just this one.
        final TableDataSource newTable = docsData.withConfig(docsData.getConfig().withColumns(selectedColumns));
        final int indexOfDocument =
                Iterables.indexOf(newTable.getColumns(), column -> Objects.equals(column.getName(), name));
        // When no column has that name, indexOf gives -1 and the layout is left as it is;
        // otherwise the column's position is stored in the new source's layout before it is shown.
        if (indexOfDocument >= 0)
        {
            newTable.applyLayout(newTable.getLayoutBuilder().withIndex(indexOfDocument));
        }
        owner.showData(newTable);
    }

    @Override
    public TableDataSource getData()
    {
        return docsData;
    }

    public void focusCell(final DocumentNode child)
    {
        if (table != null)
        {
            table.scrollTo(docsData.findRowFor(child));
        }
    }

    public void replaceValue(final DocumentRoot newRoot)
    {
        // Only sources backed by a DocumentListSource can be replaced in place; any other source
        // is left as it is.
        if (!(docsData.getRoot().getSource() instanceof DocumentListSource))
        {
            return;
        }
        final List<DocumentRoot> roots = ((DocumentListSource) docsData.getRoot().getSource()).getDocuments();
        final TextRenderer renderer = new TextRenderer();
        final Object js = newRoot.convert(renderer);
        // Documents are compared by their rendered TextRenderer form, so every document that
        // renders the same as newRoot is replaced, not just the first.
        for (int i = 0; i < roots.size(); i++)
        {
            if (Objects.equals(roots.get(i).convert(renderer), js))
            {
                roots.set(i, newRoot);
            }
        }
        owner.showData(docsData.refreshRoot());
    }

    public ArrayNode getSelectionRange() {
        return docsData.findDocument((LevelColumn) getFocusedColumn().orElse(null), getRows());
    }

    public void cutSelection() {
        // The cut source replaces the owner's data, then its state is saved and it is shown;
        // copySelection follows the same order.
        final TableDataSource data = DataSourceOps.cut(docsData);
        owner.replaceData(data);
        owner.updateState(data);
        owner.showData(data);
    }

    public void copySelection()
    {
        TableDataSource b = DataSourceOps.copy(docsData);
        owner.replaceData(b);
        owner.updateState(b);
        owner.showData(b);
    }

    public void clearAll() {
        final TableDataSource t = docsData.refreshRoot();
        // The owner's view state is cleared before it is saved against the refreshed source, so
        // the next display starts from empty state.
        owner.getState().clear();
        owner.updateState(t);
        owner.showData(t);
    }

    public void setMultiSelect(final boolean multiSelect)
    {
        table.setMultiSelect(multiSelect);
    }

    public void refreshView()
    {
        owner.refreshView();
    }

    public void copyAsCsv(final boolean includeHeaders)
    {
        final String EOL = System.getProperty("line.separator");
        final String delim = ",";

        // Copy using csv format
        List<ColumnKey> keys = getRows();
        if (keys == null || keys.isEmpty())
        {
            return;
        }

        // Grab column names and data values for extraction
        TableDataSource dataSource = getData();
        DocsTableViewState state = owner.getState();
        final StringBuilder builder = new StringBuilder();
        // Collapsed columns are left out of the export, and the rest keep the data source's column
        // order rather than the order shown in the table.
        List<LevelColumn> columns = dataSource.getColumns().stream()
                .filter(col -> !state.isCollapsed(col))
                .collect(Collectors.toList());

        if (includeHeaders)
        {
            List<String> columnNames = columns.stream()
                    .map(LevelColumn::getName)
                    .collect(Collectors.toList());
            for (final String name : columnNames) {
                // A comma is written before each header except the first, since the header row
                // opens the builder.
                if (builder.length() > 0)
                {
                    builder.append(",");
                }
                builder.append("\"").append(name.replace("\"", "\"\"")).append("\"");
            }
            builder.append(EOL);
        }

        for (final ColumnKey key : keys)
        {
            StringBuilder row = new StringBuilder();
            for (final LevelColumn tcol : columns)
            {
                String s = "";
                final DocumentNode node = tcol.findNode(key).orElse(null);
                if (node == null)
                {
                    // Cells with no node fall back to the column's own text for the row; cells
                    // with a node use the value formatter.
                    s = tcol.textOf(key);
                }
                else
                {
                    s = valueFormatter.format(node);
                }
                if (row.length() > 0)
                {
                    row.append(delim);
                }
                // Every field is quoted and inner quotes are doubled: He said "hi" is written as
                // "He said ""hi""".
                row.append("\"").append(s.replace("\"", "\"\"")).append("\"");
            }
            builder.append(row.toString()).append(EOL);
        }
        // Place on clipboard
        ClipboardHelper.copyText(builder.toString());
    }

    public void copyAsRtf(final boolean includeHeaders)
    {
        // Copy using rtf format.
        final String EOL = System.lineSeparator();
        List<ColumnKey> keys = getRows();
        if (keys == null || keys.isEmpty())
        {
            return;
        }
        final TableDataSource dataSource = getData();
        final DocsTableViewState state = owner.getState();
        final List<LevelColumn> columns = dataSource.getColumns().stream()
                .filter(col -> !state.isCollapsed(col))
                .collect(Collectors.toList());
        final StringBuilder rtfData = new StringBuilder();
        // Three flavours of the same rows are built in one pass and put on the clipboard together,
        // so each target can paste the richest format it reads.
        rtfData.append("{\\rtf\\ansi").append(EOL).append("{").append(EOL);

        // Add html styling (not much)
        final StringBuilder htmlData = new StringBuilder();
        htmlData.append("<table>");

        // And plaintext.
        final StringBuilder plainTextData = new StringBuilder();

        // Add header row
        if (includeHeaders)
        {
            final List<String> columnNames = columns.stream()
                    .map(LevelColumn::getName)
                    .collect(Collectors.toList());

            // \trowd open row , \cellx<width> columnn width, \pard reset pg styles, \plain remove character styles , \intbl keep paragraph together
            rtfData.append("\\trowd");
            for (int i = 1; i <= columnNames.size(); ++i) {
                // \cellx sets each cell's right edge in twips, 1280 per column, so three columns
                // end at 1280, 2560 and 3840.
                rtfData.append("\\cellx").append(i * 1280);
            }
            rtfData.append("\\pard\\plain\\intbl").append(EOL);

            htmlData.append("<tr>");
            for (final String name : columnNames)
            {
                // \ql is left align
                rtfData.append("\\ql ").append(Escapes.RTF.escape(name)).append("\\cell");
                htmlData.append("<td>").append(Escapes.HTML.escape(name)).append("</td>");
            }

            // Build table headers for plain text.
            plainTextData.append(String.join("\t", columnNames));

            // End the row
            rtfData.append("\\row").append(EOL);
            htmlData.append("</tr>").append(EOL);
            plainTextData.append(EOL);
        }

        // Add body rows
        for (final ColumnKey key : keys)
        {
            // \trowd open row , \cellx<width> columnn width, \pard reset pg styles, \plain remove character styles , \intbl keep paragraph together
            rtfData.append("\\trowd");
            for (int i = 1; i <= columns.size(); ++i) {
                rtfData.append("\\cellx").append(i * 1280);
            }
            rtfData.append("\\pard\\plain\\intbl").append(EOL);

            htmlData.append("<tr>");

            List<String> currRow = new ArrayList<>();

            // Print out remaining columns.
            for (final LevelColumn tcol : columns)
            {
                final String s = tcol.findNode(key)
                        .map(valueFormatter::format)
                        .orElse(tcol.textOf(key));
                rtfData.append("\\ql ").append(Escapes.RTF.escape(s)).append("\\cell");
                htmlData.append("<td>").append(Escapes.HTML.escape(s)).append("</td>");
                currRow.add(s);
            }

            // Build table data for plain text.
            plainTextData.append(String.join("\t", currRow));

            // closing row and spacer.
            rtfData.append("\\row").append(EOL);
            htmlData.append("</tr>").append(EOL);
            plainTextData.append(EOL);
        }

        // Add closing brackets
        rtfData.append('}').append(EOL).append('}');
        htmlData.append("</table>");

        // Place on clipboard
        ClipboardHelper.copy(
                new Object[]{ rtfData.toString(), htmlData.toString(), plainTextData.toString() },
                new Transfer[]{ RTFTransfer.getInstance(), HTMLTransfer.getInstance(), TextTransfer.getInstance()}
            );
    }

    final void reorderColumns(final boolean hiddenOrder) {
        // The table's new column order is always applied; with hiddenOrder it is not saved to the
        // state.
        table.applyColumnOrder();
        if (hiddenOrder)
        {
            return;
        }
        final Map<String, Integer> orders = new HashMap<>();
        final ImmutableList<DataColumn> columns = table.getColumns();
        for (int i = 0; i < columns.size(); i++)
        {
            // Saves each column's position under its field-path string, the key sortColumns
            // compares by; columns shown as b, a, c are stored as b=0, a=1, c=2.
            orders.put(
                    columns.get(i).getUserData(LevelColumn.class).getFieldPath().asString(null),
                    i);
        }
        for (int i = 0; i < columns.size(); i++)
        {
            final LevelColumn c = columns.get(i).getUserData(LevelColumn.class);
            final DataColumn column = columns.get(i);
            // Each table column's user data is set to the data source's column of the same name,
            // if one exists, so later lookups use the source's column object.
            docsData.findColumnNamed(c.getName()).ifPresent(column::setUserData);
        }
        owner.getState().setColumnOrder(orders);
        // Switching to Custom makes createComparator use the order just saved on the next build.
        owner.getState().setSortOrder(SortOrder.Custom);
        owner.updateState(docsData);
    }

    public StyleProvider getStyleProvider()
    {
        return documentEditor.getStyleProvider();
    }

    public DocumentEditor getEditor()
    {
        return documentEditor;
    }
}
