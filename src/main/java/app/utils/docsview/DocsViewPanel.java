/*
 * Shows documents in a DocsTableView placed under a search bar, and keeps the current
 * TableDataSource level and one DocsTableViewState across new sets of documents. setDocuments
 * wraps the documents in a new Document and builds a level against the previous one. It climbs
 * upward while that level points into documents that are gone, then passes the level to showData,
 * which builds the table on first use and only updates it afterwards. Columns and a focus listener
 * given before the table exists are stored and applied when it is built. The panel is also the
 * search target: it collects matching cells of the shown level and selects them by index, and it
 * rebuilds its context menu each time the menu opens.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.document.Document;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.columns.ColumnOptions;
import t3.utils.docsview.tableview.ColumnKey;
import t3.utils.docsview.tableview.DocsTableView;
import t3.utils.docsview.tableview.LevelColumn;
import t3.utils.docsview.tableview.TableDataSource;
import t3.utils.gui.SearchBar;
import t3.utils.gui.SearchTarget;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The table mode of a documents panel: one row per document, one column per field, with the level
 * the user opened, what the user did to the columns, and find in the table.
 */
public class DocsViewPanel extends Composite implements SearchTarget {

    /** The keys of the view that holds the table: find, reload and copy. */
    public final ShortcutTable<Void> shortcuts;
    private final DocumentsViewBase view;
    private final DocumentEditor editor;
    private final ColumnOptions options;
    private final boolean showDetails;
    private final boolean linesVisible;
    /**
     * One state for the life of the panel; it is attached to the level that is built while data is
     * null.
     */
    private final DocsTableViewState state = new DocsTableViewState();
    private final SearchBar searchBar;
    /**
     * Names passed to setColumns, kept so that a table built later receives them too.
     */
    private final List<String> columns = new ArrayList<>();
    private DocsTableView tableView;
    /**
     * The level now shown; null before the first setDocuments and again after showAllRows, which
     * makes the next setDocuments start from the top.
     */
    private TableDataSource data;
    /**
     * Cells found by the last search, row by row and then column by column; null when no search
     * has run since the data changed or highlighting was turned off.
     */
    private List<DocumentNode> searchResults;
    private FocusListener focusListener;

    DocsViewPanel(Composite parent, DocumentsViewBase view, DocumentEditor editor, ColumnOptions options, boolean showDetails,
            boolean linesVisible) {
        super(parent, SWT.NONE);
        this.view = view;
        this.editor = editor;
        this.options = options;
        this.showDetails = showDetails;
        this.linesVisible = linesVisible;
        setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());
        searchBar = new SearchBar(this, SWT.NONE, this);
        // The two Ctrl+C entries differ only in their condition: a single value is copied as text,
        // several values are copied as fields.
        shortcuts = new ShortcutTable<Void>()
                .on('f', SWT.MOD1, c -> true, c -> showSearch(true, false))
                .on(SWT.F5, 0, c -> true, c -> view.reload())
                .on('c', SWT.MOD1, c -> getSelectionStyle().hasSingleValue(), c -> view.copy(CopyMode.VALUE_AS_TEXT))
                .on('c', SWT.MOD1, c -> getSelectionStyle().hasMultipleValues(), c -> view.copy(CopyMode.FIELD))
                .on(SWT.F3, 0, c -> searchBar.isActive(), c -> nextSearchMatch())
                .on(SWT.F3, SWT.SHIFT, c -> searchBar.isActive(), c -> previousSearchMatch());
        Menu menu = new Menu(this);
        // Empties and refills the menu every time it opens, so its items match the selection at
        // that moment.
        menu.addMenuListener(MenuListener.menuShownAdapter(e -> fillMenu(menu)));
        setMenu(menu);
    }

    /**
     * Shows these documents at the level and layout the table had, or at the top the first time. A
     * level that opened a node of a document no longer shown gives way to the level above it.
     */
    void setDocuments(List<DocumentRoot> documents) {
        Document document = Document.create();
        documents.forEach(document::addChild);
        // The first time, a top level over the whole document with the panel's state attached;
        // after that, a level built against the previous one, so the path the user opened is kept.
        TableDataSource level = data == null ? TableDataSource.forDocument(document).withViewState(state)
                : TableDataSource.forDocumentWithParent(document, data);
        // For example, if the user opened an array inside document A and the new list lacks A,
        // isShown fails and the loop moves up until every level above is shown or the top level,
        // which has no parent, is reached.
        while (level.hasParent() && !isShown(level, documents)) {
            level = level.getParent().get();
        }
        showData(level);
    }

    private static boolean isShown(TableDataSource level, List<DocumentRoot> documents) {
        // Walks from the level up to the top; a single level whose source is a node of a document
        // missing from the list makes the whole chain unshown, while levels whose source is not a
        // DocumentNode pass.
        for (TableDataSource above = level; above != null; above = above.getParent().orElse(null)) {
            if (above.getSource() instanceof DocumentNode node && !documents.contains(node.getDocumentRoot())) {
                return false;
            }
        }
        return true;
    }

    public void showData(TableDataSource data) {
        this.data = data;
        // New data makes the cells found by the previous search stale.
        searchResults = null;
        if (tableView == null) {
            tableView = new DocsTableView(this, data, SortOrder.getGlobal(), editor, view.labelSource, showDetails, true, true, true, true,
                    true, options::hideIdColumns);
            tableView.setLayoutData(GridDataBuilder.createFill().build());
            tableView.setLinesVisible(linesVisible);
            if (focusListener != null) {
                tableView.setFocusListener(focusListener);
            }
            columns.forEach(name -> tableView.addColumn(name, null));
            // The table is a child added after the composite was first laid out, so the layout has
            // to run again to give it space.
            layout(true, true);
        } else {
            tableView.updateData(data);
        }
    }

    /** Told when the table gets the focus. */
    void setFocusListener(FocusListener listener) {
        focusListener = listener;
        // Before the table exists the listener is only stored; showData hands it over when it
        // builds the table.
        if (tableView != null && listener != null) {
            tableView.setFocusListener(listener);
        }
    }

    /** Columns shown whether or not the documents have the fields. */
    void setColumns(List<String> names) {
        // Names are appended, not replaced, so a name passed twice is kept and added twice.
        columns.addAll(names);
        if (tableView != null) {
            names.forEach(name -> tableView.addColumn(name, null));
        }
    }

    public DocsTableView getTableView() {
        return tableView;
    }

    public DocumentEditor getEditor() {
        return editor;
    }

    public AutoSizeMode getAutoSizeMode() {
        return options.autoSizeMode();
    }

    public DocsTableViewState getState() {
        return state;
    }

    /** The level whose columns the user changed; later documents are shown at it. */
    public void updateState(TableDataSource data) {
        this.data = data;
    }

    /** The level whose rows the user changed; later documents are shown at it. */
    public void replaceData(TableDataSource data) {
        this.data = data;
        // For example, 25 rows left after a filter give the status "25 rows shown".
        view.showStatus(data.getRows().size() + " rows shown");
    }

    /** Shows the documents again from the top, with no row hidden. */
    private void showAllRows() {
        // With data cleared, setDocuments builds a fresh top level from the tree view's documents,
        // dropping hidden rows and any level that was opened.
        data = null;
        setDocuments(view.resultsView.getTreeView().getDocument().getDocuments());
    }

    /** Reads the shown level again from its documents. */
    public void refreshView() {
        // Requires documents to have been shown already, since data is null before the first
        // setDocuments.
        showData(data.refresh());
    }

    /** The first selected row. */
    public ColumnKey getCurrentRow() {
        List rows = tableView.getRows();
        // Null when no row is selected.
        return rows.isEmpty() ? null : (ColumnKey) rows.get(0);
    }

    /** The order of the columns: the one the user chose, else the one of the settings. */
    public SortOrder getSortOrder() {
        return state.getSortOrder() != null ? state.getSortOrder() : SortOrder.getGlobal();
    }

    ContextMenuInfo getSelectionStyle() {
        return tableView == null ? new ContextMenuInfo() : tableView.getSelectionStyle();
    }

    DocumentNode getSelectedNode() {
        return tableView == null ? null : tableView.getCurrentValue();
    }

    /** The cells of the focused column in the selected rows. */
    List getSelectedNodes() {
        Optional<LevelColumn> column = tableView == null ? Optional.empty() : tableView.getFocusedColumn();
        // The focused column's cell in each selected row; rows without that field are skipped, so
        // the list can be shorter than the selection, and no focused column gives an empty list.
        return column.map(c -> tableView.getRows().stream().map(row -> c.findNode(row).orElse(null)).filter(Objects::nonNull).toList()).orElse(List.of());
    }

    List getSelectedDocuments() {
        return tableView == null ? List.of() : tableView.getSelectedRecords();
    }

    private void fillMenu(Menu menu) {
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        view.populateContextMenu(menu, getSelectionStyle());
        // Without a table, only the view's own items are offered.
        if (tableView == null) {
            return;
        }
        new MenuItem(menu, SWT.SEPARATOR);
        // Copying as CSV or RTF and the row filters are enabled only while rows are selected.
        boolean rows = !tableView.getRows().isEmpty();
        view.menuItem(menu, "Copy as CS&V", rows, () -> tableView.copyAsCsv(false));
        view.menuItem(menu, "Copy as CSV with &Headers", rows, () -> tableView.copyAsCsv(true));
        view.menuItem(menu, "Copy as RTF and HTM&L", rows, () -> tableView.copyAsRtf(true));
        new MenuItem(menu, SWT.SEPARATOR);
        view.menuItem(menu, "&Open Cell\tEnter", getSelectionStyle().canExpand(), () -> tableView.expandCell(true));
        view.menuItem(menu, "Open Colu&mn\tCtrl+Enter", getSelectionStyle().canExpand(), () -> tableView.expandCell(false));
        // Enabled only below the top level; data is set before the table is first built, so it is
        // non-null here.
        view.menuItem(menu, "&Back\tBackspace", data.hasParent(), tableView::copyValue);
        view.menuItem(menu, "Back to the &Top", data.hasParent(), tableView::selectNode);
        new MenuItem(menu, SWT.SEPARATOR);
        view.menuItem(menu, "H&ide Selected Rows", rows, tableView::cutSelection);
        view.menuItem(menu, "Show &Only Selected Rows", rows, tableView::copySelection);
        view.menuItem(menu, "Show All Ro&ws", true, this::showAllRows);
        view.menuItem(menu, "&Reset Columns", true, tableView::clearAll);
        view.menuItem(menu, "Size Columns to Con&tent", true, tableView::expandColumns);
        view.menuItem(menu, "Coll&apse Columns", true, tableView::collapseColumns);
        addSearchMenuItems(menu);
    }

    // SearchTarget: find in the cells of the shown level

    @Override
    public void showSearch(boolean forward, boolean locked) {
        // The feature switch gates the search bar; without the feature, Ctrl+F does nothing.
        if (!t3.utils.AppInfo.hasFeature(t3.utils.AppFeature.TABLE_VIEW_SEARCH)) {
            return;
        }
        searchBar.show(forward, locked);
        searchBar.focusSearch();
    }

    @Override
    public int search(String text, boolean caseSensitive, boolean wholeWord) {
        // For a search that ignores case, the text is lowercased and node.matches receives the
        // same flag; "Abc" becomes "abc".
        String filter = caseSensitive ? text : text.toLowerCase();
        searchResults = new ArrayList<>();
        // Every cell of the shown level is tested; the count returned is the number of matching
        // cells, not of rows.
        for (ColumnKey row : data.getRows()) {
            for (LevelColumn column : data.getColumns()) {
                column.findNode(row).filter(node -> node.matches(filter, caseSensitive)).ifPresent(searchResults::add);
            }
        }
        return searchResults.size();
    }

    @Override
    public void updateSearchBar() {
        if (searchBar.isActive()) {
            searchBar.refreshMatches();
        }
    }

    @Override
    public boolean selectSearchResult(int index) {
        // Rejects an index past the end, and a cell that no longer matches the bar's current text,
        // for example after its value was edited, so the bar can treat it as no match.
        if (searchResults == null || index >= searchResults.size()
                || !searchResults.get(index).matches(searchBar.isCaseSensitive() ? searchBar.getSearchText() : searchBar.getSearchText().toLowerCase(),
                        searchBar.isCaseSensitive())) {
            return false;
        }
        tableView.selectCell(searchResults.get(index));
        return true;
    }

    @Override
    public void nextSearchMatch() {
        searchBar.next();
    }

    @Override
    public void previousSearchMatch() {
        searchBar.previous();
    }

    @Override
    public boolean isSearchActive() {
        return searchBar.isActive();
    }

    @Override
    public String getSelectedAsText() {
        DocumentNode node = getSelectedNode();
        // Empty when no cell is selected.
        return node == null ? "" : view.labelSource.format(node);
    }

    @Override
    public void addSearchMenuItems(Menu menu) {
        if (t3.utils.AppInfo.hasFeature(t3.utils.AppFeature.TABLE_VIEW_SEARCH)) {
            searchBar.addMenuItems(menu);
        }
    }

    @Override
    public void setHighlightingEnabled(boolean enabled) {
        if (!enabled) {
            // Dropping the results makes selectSearchResult answer false until the next search.
            searchResults = null;
        }
    }

    @Override
    public boolean isTreeDisposedState() {
        // Also reports disposed before the table is first built, so callers do not touch a table
        // that does not exist.
        return isDisposed() || tableView == null || tableView.isDisposed();
    }

    @Override
    public void refreshAfterSearch(boolean force) {
        if (force) {
            // Only a forced refresh repaints the table.
            tableView.refreshTable();
        }
    }

    @Override
    public boolean isSearchVisibleState() {
        return searchBar.isSearchVisible();
    }
}
