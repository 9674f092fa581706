package app.utils.docsview;

import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.mongodb.DBRef;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.MainWindow;
import app.utils.concurrent.BackgroundExecutors;
import app.utils.concurrent.TaskRegistry;
import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentModel;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.core.edit.EditHandler;
import t3.utils.DocumentQuery;
import t3.utils.FieldFormat;
import t3.utils.columns.ColumnOptions;
import t3.utils.NodeVisitor;
import t3.utils.bson.DocumentConverter;
import t3.utils.connman.Connection;
import t3.utils.editor.DialogLiveDataEditor;
import t3.utils.editor.EditorMode;
import t3.utils.events.context.DocumentEventContext;
import t3.utils.events.context.EventSource;
import t3.utils.format.FormatterFactory;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.gui.icons.IconType;
import t3.utils.gui.icons.ImageLoader;
import t3.utils.gui.reporting.ErrorContext;
import t3.utils.preferences.store.AppPreferences;
import t3.utils.settings.AppSettings;
import t3.utils.settings.view.ViewType;
import t3.utils.state.State;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;
import t3.utils.text.TextRenderer;
import t3.utils.view.ViewContext;

/**
 * Base of the documents views: a toolbar that pages through the documents with a status line,
 * the results panel with its context menu, copying, the field and document edits through a
 * {@link DocumentService}, and one background operation at a time, which the user may cancel.
 * A subclass builds the results panel ({@link #createResultsView}) and fetches the documents of
 * a query ({@link #execute}), which it shows by {@link #showDocuments}.
 */
abstract class DocumentsViewBase extends Composite implements TreeViewHost, ErrorReporter, DocumentsController {

    private static final int[] PAGE_SIZES = { 10, 20, 50, 100, 200, 500, 1000 };

    private static final AtomicLong taskIds = new AtomicLong();

    protected final ViewContext context;
    final String database;
    final String collection;
    NodeVisitor labelSource;
    final DocumentService documentService = new DocumentService(this);
    final EventSource eventSource = new EventSource();
    /** Where the JSON editor keeps its size between openings. */
    private static final IDialogSettings editorBounds = new DialogSettings("DocumentJsonEditor");

    /** The open JSON editors, by the document they edit. */
    final Map<DocumentRoot, DialogLiveDataEditor> editors = new HashMap<>();
    private final DocumentEditController editController = new DocumentEditController(this);
    boolean editAccess;
    /** True while an operation runs, which cancelOperation stops. */
    boolean cancellable;
    protected int pageSize = AppPreferences.getInstance().getPageSize();
    protected DocumentQuery query = new DocumentQuery();
    protected long totalCount;
    protected DocumentsPanel resultsView;
    protected final Composite toolBarComposite;
    protected final ToolBar toolBar;
    protected final List<ToolItem> toolBarItems = new ArrayList<>();
    /** How the results panel shows the documents: editable in place where the view has a collection. */
    protected final ViewOptions viewOptions;
    /** Columns the table shows whether or not the documents have the fields. */
    protected List<String> columns = new ArrayList<>();
    /** The time a query took when its caller does not say. */
    protected Duration defaultDuration = Duration.ZERO;
    protected final Image copyImage = ImageLoader.load(IconType.Document);
    protected final Image copyTextImage = ImageLoader.load(IconType.Blank);
    /** Told when the user asks to export documents. */
    private DocumentsViewListener viewListener;
    private boolean navigationEnabled = true;
    private ToolItem tableItem;
    private ToolItem searchItem;
    private ToolItem firstItem;
    private ToolItem previousItem;
    private ToolItem nextItem;
    private ToolItem lastItem;
    private final ToolItem cancelItem;
    private final Label statusLabel;
    private boolean busy;
    private TaskKey runningTask;
    private String pendingSelection;

    protected DocumentsViewBase(Composite parent, int style, ViewContext context) {
        super(parent, style);
        this.context = context;
        this.database = context.getDatabase();
        this.collection = context.getCollection();
        this.labelSource = context.getValueResolver();
        this.viewOptions = new ViewOptions(collection != null);
        setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        toolBarComposite = new Composite(this, SWT.NONE);
        toolBarComposite.setLayout(GridLayoutBuilder.create().columns(2).margins(0, 0).build());
        toolBarComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        toolBar = t3.utils.swt.ControlFactory.TOOL_BAR.create(toolBarComposite);
        statusLabel = new Label(toolBarComposite, SWT.NONE);
        statusLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        createToolbarItems();
        cancelItem = toolItem("Cancel", "Cancel the running server operation");
        cancelItem.addSelectionListener(new CancelOperationListener(this));
        addDisposeListener(e -> TaskRegistry.cancel(runningTask));
        updateToolbarState();
    }

    /** Adds the paging items and the page size to the toolbar. */
    protected void createToolbarItems() {
        firstItem = toolItem("|<", "First page");
        firstItem.addListener(SWT.Selection, e -> showPage(0));
        previousItem = toolItem("<", "Previous page");
        previousItem.addListener(SWT.Selection, e -> showPage(query.getOffset() - query.getLimit()));
        nextItem = toolItem(">", "Next page");
        nextItem.addListener(SWT.Selection, e -> showPage(query.getOffset() + query.getLimit()));
        ToolItem sizeItem = new ToolItem(toolBar, SWT.SEPARATOR);
        Combo sizes = new Combo(toolBar, SWT.DROP_DOWN | SWT.READ_ONLY);
        sizes.setToolTipText("Documents per page");
        for (int size : PAGE_SIZES) {
            sizes.add(Integer.toString(size));
        }
        sizes.add("All");
        int index = java.util.Arrays.stream(PAGE_SIZES).boxed().toList().indexOf(pageSize);
        sizes.select(index < 0 ? PAGE_SIZES.length : index);
        sizes.addListener(SWT.Selection, e -> {
            pageSize = sizes.getSelectionIndex() < PAGE_SIZES.length ? PAGE_SIZES[sizes.getSelectionIndex()] : -1;
            query.setOffset(0);
            applyQuery(query, true);
        });
        sizeItem.setControl(sizes);
        sizeItem.setWidth(sizes.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        toolBarItems.add(sizeItem);
        tableItem = new ToolItem(toolBar, SWT.CHECK);
        tableItem.setText("Table");
        tableItem.setToolTipText("Show the documents as a table: a row per document, a column per field");
        tableItem.addListener(SWT.Selection, e -> {
            setViewMode(tableItem.getSelection() ? ViewType.TABLE_VIEW : ViewType.TREE_VIEW);
            updateView();
        });
        toolBarItems.add(tableItem);
    }

    /** Adds the item that shows the last page. */
    protected void addLastPageItem() {
        lastItem = toolItem(">|", "Last page");
        lastItem.addListener(SWT.Selection, e -> showLastPage());
    }

    void showLastPage() {
        showPage(query.getLimit() <= 0 ? 0 : (int) ((totalCount - 1) / query.getLimit()) * query.getLimit());
    }

    /** Adds the item that opens the tree's search bar; the edition decides whether it is enabled. */
    protected ToolItem addSearchItem(ToolBar bar) {
        ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setText("Find in Tree");
        item.setToolTipText("Find text in the documents (Ctrl+F)");
        item.setEnabled(t3.utils.AppInfo.hasFeature(t3.utils.AppFeature.TREE_VIEW_SEARCH));
        item.addListener(SWT.Selection, e -> resultsView.showSearch());
        return searchItem = item;
    }

    private ToolItem toolItem(String text, String toolTip) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.setToolTipText(toolTip);
        toolBarItems.add(item);
        return item;
    }

    /** Builds the results panel under the toolbar, with its context menu. */
    protected void createResultsView(ViewMode viewMode) {
        resultsView = new DocumentsPanel(this, viewMode, this, viewOptions);
        resultsView.setLayoutData(GridDataBuilder.createFill().build());
        resultsView.configure(true, true, false, ViewType.TREE_VIEW, ColumnOptions.create().build());
        addFocusListeners(this);
        addRefreshListeners(this);
        addKeyListeners(this);
    }

    /** Refreshes the owner when its tree gets the focus. */
    void addFocusListeners(DocumentsViewBase owner) {
        resultsView.getTreeView().addTreeFocusListener(new RefreshOnFocusAdapter(owner));
    }

    /** Refreshes the owner when its table gets the focus. */
    void addRefreshListeners(DocumentsViewBase owner) {
        resultsView.setTableFocusListener(new RefreshOnFocusAdapter(owner));
    }

    /** Escape in the tree cancels the owner's running operation. */
    void addKeyListeners(DocumentsViewBase owner) {
        resultsView.getTreeView().getTree().addListener(SWT.KeyDown, e -> {
            if (e.keyCode == SWT.ESC && owner.cancellable) {
                owner.cancelOperation();
            }
        });
    }

    /** The export item of the context menu tells this listener. */
    void registerView(DocumentsViewListener listener) {
        viewListener = listener;
    }

    /** Shows the documents as a tree, a table or JSON text. */
    public void setViewMode(ViewType mode) {
        resultsView.setMode(mode);
    }

    /** Brings the toolbar and the layout up to the shown mode. */
    public void updateView() {
        updateToolbarState();
        layout(true, true);
    }

    /** Lets the user page, or not. */
    public void setNavigationEnabled(boolean enabled) {
        navigationEnabled = enabled;
        updateToolbarState();
    }

    /** Selects the node, or nothing for null. */
    void setSelectedNode(NodeSelection selection) {
        if (selection == null) {
            resultsView.getTreeView().clearSelection();
        } else {
            resultsView.getTreeView().selectNode(selection.node());
        }
    }

    /** The text that shows the documents as JSON. */
    Text getQueryEditor() {
        return resultsView.getTextSelection().text();
    }

    Connection getConnection() {
        return context.getConnection();
    }

    DocumentQuery getQuery() {
        return query;
    }

    /** The state of the view for the state store. */
    public abstract State createNodeAdapter();

    /** Before a JSON editor opens: whether it may save follows the read-only lock. */
    void prepareEditor() {
        editAccess = !isReadOnly();
    }

    AppSettings getEditorSettings() {
        return AppSettings.getInstance();
    }

    IDialogSettings getEditorPreferences() {
        return editorBounds;
    }

    /** Shows the page of the query; with setPageSize its size is the view's page size. */
    public void applyQuery(DocumentQuery query, boolean setPageSize) {
        this.query = query;
        if (setPageSize) {
            query.setLimit(Math.max(0, pageSize));
        }
        execute(query);
    }

    /** Shows the page of the query's items; a view on a server fetches the query's documents instead. */
    protected void execute(DocumentQuery query) {
        List<DocumentRoot> items = ((List<Object>) query.getItems().getItems()).stream()
                .map(item -> item instanceof DocumentRoot root ? root : DocumentConverter.convert(new Document((Map<String, Object>) item))).toList();
        int from = Math.min(query.getOffset(), items.size());
        // roots are named by their position and _id, if they have one, unless they have a name
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName() == null || items.get(i).getName().isEmpty()) {
                items.get(i).setName("(" + (i + 1) + ")" + (items.get(i).getKeyedChild() == null ? "" : " " + items.get(i).getKeyedValue()));
            }
        }
        showDocuments(items.subList(from, query.getLimit() > 0 ? Math.min(items.size(), from + query.getLimit()) : items.size()), items.size());
    }

    private void showPage(int offset) {
        query.setOffset(Math.max(0, offset));
        applyQuery(query, false);
    }

    /** Shows a page of documents, of total documents that match. */
    protected void showDocuments(List<DocumentRoot> documents, long total) {
        totalCount = total;
        resultsView.setDocuments(new DocumentModel(this, database + "." + collection, new ArrayList<>(documents), false));
        showStatus(documents.isEmpty() ? "No documents"
                : "Documents " + (query.getOffset() + 1) + " to " + (query.getOffset() + documents.size()) + " of " + total
                        + (query.getDuration().isZero() ? "" : " (" + query.getDuration().toMillis() / 1000.0 + " s)"));
        for (DocumentRoot root : documents) {
            if (keyOf(root).equals(pendingSelection)) {
                resultsView.getTreeView().selectNode(root);
            }
        }
        pendingSelection = null;
        updateToolbarState();
    }

    protected boolean isNavigationBlocked() {
        return cancellable;
    }

    protected void updateToolbarState() {
        boolean free = navigationEnabled && !isNavigationBlocked();
        boolean back = query.getOffset() > 0;
        boolean more = query.getLimit() > 0 && query.getOffset() + query.getLimit() < totalCount;
        firstItem.setEnabled(free && back);
        previousItem.setEnabled(free && back);
        nextItem.setEnabled(free && more);
        if (lastItem != null) {
            lastItem.setEnabled(free && more);
        }
        cancelItem.setEnabled(cancellable);
        if (resultsView != null) {
            tableItem.setSelection(resultsView.isTableMode());
            if (searchItem != null && !searchItem.isDisposed()) {
                searchItem.setText(resultsView.isTableMode() ? "Find in Table" : "Find in Tree");
                searchItem.setEnabled(t3.utils.AppInfo.hasFeature(resultsView.isTableMode() ? t3.utils.AppFeature.TABLE_VIEW_SEARCH
                        : t3.utils.AppFeature.TREE_VIEW_SEARCH));
            }
        }
    }

    void showStatus(String status) {
        statusLabel.setText(status);
        statusLabel.setToolTipText(status);
    }

    void showError(String title, String message, Throwable failure, ErrorContext errorContext) {
        Logger.error(failure, title);
        String details = errorContext == null ? "" : errorContext.toText();
        Dialogs.showError(getShell(), title, (message == null ? String.valueOf(failure) : message) + (details.isEmpty() ? "" : "\n\n" + details));
    }

    /**
     * Runs work in the background as the view's operation, then done or failed with its outcome
     * on the UI thread. Only one operation runs at a time; false when another one still runs.
     */
    <T> boolean runOperation(String title, Callable<T> work, Consumer<T> done, Consumer<Exception> failed) {
        if (cancellable) {
            showStatus("Wait for the running operation to end, or cancel it.");
            return false;
        }
        TaskKey key = new TaskKey(database + "." + collection + ": " + title, taskIds.incrementAndGet());
        runningTask = key;
        cancellable = true;
        updateToolbarState();
        Future<?> future = BackgroundExecutors.immediatePool.submit(() -> {
            try {
                T result = work.call();
                LayoutHelper.runAsync(this, () -> {
                    if (finish(key)) {
                        done.accept(result);
                    }
                });
            } catch (Exception e) {
                LayoutHelper.runAsync(this, () -> {
                    if (finish(key)) {
                        failed.accept(e);
                    }
                });
            }
        });
        TaskRegistry.register(key, future, null);
        return true;
    }

    /** Ends the operation; false when it was cancelled, so its outcome no longer counts. */
    private boolean finish(TaskKey key) {
        if (runningTask != key) {
            return false;
        }
        runningTask = null;
        cancellable = false;
        updateToolbarState();
        return true;
    }

    /** Stops the running operation; its outcome is dropped. */
    void cancelOperation() {
        TaskKey key = runningTask;
        runningTask = null;
        cancellable = false;
        clearBusy();
        TaskRegistry.cancel(key);
        showStatus("Operation cancelled");
        updateToolbarState();
    }

    /** Adds the copy, edit and reference items for the selection. */
    protected void populateContextMenu(Menu menu, ContextMenuInfo info) {
        DocumentMenuBuilder.addSeparator(menu, DocumentMenuBuilder.populateContextMenu(this, menu, info, false));
        DocumentNode node = resultsView.getSelectedNode();
        DocumentContext edit = new DocumentContext(getConnection(), database, collection, this, getShell(), documentService, labelSource);
        boolean free = !isLocked();
        menuItem(menu, "&Edit Value...", free && info.canEditValue() && info.isNonRootSelected(), () -> FieldEditActions.editValue(edit, node, null));
        menuItem(menu, "&Rename Field...", free && info.isRenamable(), () -> FieldEditActions.renameField(edit, node, null));
        menuItem(menu, "&Add Field...", free && node instanceof ArrayField, () -> FieldEditActions.addFieldToObject(edit, (ArrayField) node, null));
        menuItem(menu, "Add E&lement...", free && info.isArraySelected(), () -> FieldEditActions.addElement(edit, (ArrayNode) node));
        menuItem(menu, "Re&move Element", free && info.isArrayElementSelected(),
                () -> FieldEditActions.removeElement(edit, (ArrayNode) node.getParent(), node));
        menuItem(menu, "C&hange Field...", free && info.isRenamable(), () -> FieldEditActions.changeField(edit, node));
        new MenuItem(menu, SWT.SEPARATOR);
        menuItem(menu, "Edit Document (&JSON)...", free && node != null,
                () -> editController.open(node.getDocumentRoot(), node.getDocumentRoot(), new EditorOptions(EditorMode.JAVA_JSON, SWT.BORDER)));
        MenuItem refresh = menuItem(menu, "Re&fresh Document", free && node != null, null);
        refresh.addSelectionListener(new SelectionRefreshAdapter(this));
        menuItem(menu, "F&ollow Reference...", info.isReferenceSelected(), () -> followReference(node));
        if (resultsView.isTreeMode()) {
            resultsView.getTreeView().addSearchMenuItems(menu);
        }
        DocumentMenuBuilder.addExportItem(menu, viewListener, viewListener != null, true);
    }

    MenuItem menuItem(Menu menu, String text, boolean enabled, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        if (action != null) {
            item.addListener(SWT.Selection, e -> action.run());
        }
        return item;
    }

    /** Opens the collection that an ObjectId or a DBRef points at, on the referenced document. */
    void followReference(DocumentNode node) {
        Object id = node.getValue();
        String targetDatabase = database;
        String targetCollection = collection;
        if (id instanceof DBRef ref) {
            id = ref.getId();
            targetCollection = ref.getCollectionName();
            targetDatabase = ref.getDatabaseName() != null ? ref.getDatabaseName() : database;
        }
        String idText = labelSource.formatValue(id);
        FollowReferenceDialog dialog = new FollowReferenceDialog(getShell(), getConnection(), idText, targetDatabase, targetCollection);
        if (dialog.open() == Window.OK) {
            LiveCollectionView target = MainWindow.getInstance().openCollection(getConnection(), dialog.getDatabase(), dialog.getCollection());
            // its first load of the whole collection gives way to the query by the referenced _id
            target.cancelOperation();
            target.runQuery("{ _id: " + idText + " }");
        }
    }

    /** Reads the selected documents from the server again and shows them. */
    void refreshSelection() {
        List<DocumentRoot> selected = resultsView.getSelectedDocuments();
        MongoCollection<Document> target = documentService.getCollection(getConnection(), database, collection);
        runOperation("Refresh documents", () -> selected.stream()
                .map(root -> target.find(Filters.eq(root.getKey(), root.getKeyedValue())).first())
                .map(found -> found == null ? null : DocumentConverter.convert(found)).toList(), fresh -> {
                    for (int i = 0; i < selected.size(); i++) {
                        if (fresh.get(i) == null) {
                            reload();
                            return;
                        }
                        setValue(keyOf(selected.get(i)), fresh.get(i));
                    }
                }, e -> report("Refresh Documents", e));
    }

    /** The _id of a document in shell syntax, as the document service names it. */
    static String keyOf(DocumentRoot root) {
        return new TextRenderer().formatValue(root.getKeyedValue());
    }

    @Override
    public String formatNode(DocumentNode node, FieldFormat format) {
        String value = labelSource.formatValue(labelSource.visit(node));
        return format == FieldFormat.FIELD_VALUE_ONLY ? value : labelSource.formatValue(node.getPath()) + ": " + value;
    }

    // TreeViewHost

    @Override
    public boolean isReadOnly() {
        return documentService.isReadOnly();
    }

    @Override
    public boolean isLocked() {
        return busy || cancellable;
    }

    @Override
    public void revealSelection() {
        resultsView.getTreeView().getTree().showSelection();
    }

    /** A value edited in place is set in the current document. */
    @Override
    public void editNodeValue(DocumentNode node, FieldType type, Object value, EditHandler handler) {
        if (handler.canEdit(node)) {
            documentService.editValue(getConnection(), database, collection, this, node, null, value, DocumentScope.CURRENT_DOCUMENT, true,
                    type, DocumentActionFactory.updateOptions(getConnection(), database, collection));
        }
    }

    /** A field renamed in place is renamed in the current document, after a warning when the name is taken. */
    @Override
    public void renameNode(DocumentNode node, String name) {
        if (node.getParent().getChild(name) != null && !Dialogs.confirm(getShell(), "Warning",
                "A field with name '" + name + "' already exists. Do you want to overwrite it?", IDialogConstants.OK_LABEL)) {
            return;
        }
        documentService.renameField(getConnection(), database, collection, this, node, null, name, DocumentScope.CURRENT_DOCUMENT,
                DocumentActionFactory.updateOptions(getConnection(), database, collection));
    }

    /** Fields may be edited in place while the view is writable and idle, except the _id. */
    @Override
    public EditHandler getEditHandler() {
        return element -> element instanceof DocumentNode node && !isReadOnly() && !isLocked() && node.getRootSource() != null
                && !(node.getParent() == node.getRoot() && labelSource.getIdFieldName().equals(node.getName()));
    }

    @Override
    public void onExpand(DocumentNode node, TreeViewer viewer) {
        setCurrentDocument(node.getDocumentRoot());
    }

    @Override
    public void onCollapse(DocumentNode node, TreeViewer viewer) {
        setCurrentDocument(node.getDocumentRoot());
    }

    @Override
    public void onSelect() {
        DocumentNode node = resultsView.getSelectedNode();
        setCurrentDocument(node == null ? null : node.getDocumentRoot());
    }

    /** The document the user works on, for the edits that start from it. */
    private void setCurrentDocument(DocumentRoot root) {
        eventSource.setCurrentContext(root == null ? null : new DocumentEventContext(DocumentConverter.toDocument(root)));
    }

    @Override
    public void copy(CopyMode mode) {
        TextRenderer renderer = FormatterFactory.createDefault();
        String text = ((List<DocumentNode>) resultsView.getSelectedNodes()).stream().map(node -> switch (mode) {
            case VALUE_AS_TEXT -> node.getValue() instanceof String s ? s : renderer.render(node);
            case VALUE -> renderer.render(node);
            case FIELD -> node instanceof DocumentRoot ? renderer.render(node) : renderer.formatValue(node.getName()) + ": " + renderer.render(node);
            case FIELD_PATH -> node.getPath();
            case OBJECT_ID_DATE -> node.getValue() instanceof ObjectId id ? DateTimeFormatter.ISO_INSTANT.format(id.getDate().toInstant()) : "";
        }).collect(Collectors.joining("\n"));
        copyText(text);
    }

    void copyText(String text) {
        if (!text.isEmpty()) {
            Clipboard clipboard = new Clipboard(getDisplay());
            clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
            clipboard.dispose();
        }
    }

    /** Runs the current query again. */
    @Override
    public void reload() {
        applyQuery(query, false);
    }

    // ErrorReporter

    @Override
    public void report(String title, Exception error) {
        clearBusy();
        showError(title, error.getMessage(), error, null);
    }

    @Override
    public void setStatus(String key, String status) {
        busy = true;
        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
        showStatus(status);
    }

    @Override
    public void clearBusy() {
        busy = false;
        setCursor(null);
    }

    /** Shows the new state of the document with this key in place of the old one. */
    @Override
    public void setValue(String key, Object document) {
        List<DocumentRoot> documents = resultsView.getTreeView().getDocument().getDocuments();
        for (int i = 0; i < documents.size(); i++) {
            DocumentRoot old = documents.get(i);
            if (keyOf(old).equals(key)) {
                ((DocumentRoot) document).setName(old.getName());
                documents.set(i, (DocumentRoot) document);
                resultsView.getTreeView().replaceSelectedPath(old, (DocumentRoot) document);
                resultsView.documentsChanged();
                showStatus("Document " + key + " updated");
            }
        }
    }

    /** Shows the labels again. */
    @Override
    public void refresh() {
        resultsView.refresh();
    }

    @Override
    public void showResult(DocumentRoot root) {
        pendingSelection = keyOf(root);
        reload();
    }
}
