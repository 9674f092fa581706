package app.utils.docsview;

import java.util.List;

import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.eldanex.gui.DataManager;
import app.eldanex.gui.ExportTask;
import app.eldanex.gui.TaskRunner;
import app.utils.document.DocumentRoot;
import t3.eldanex.mongodb.filter.QueryEditor;
import t3.utils.DocumentQuery;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.ShellJsonParser;
import t3.utils.connman.Connection;
import t3.utils.export.sources.ItemsSource;
import t3.utils.export.sources.SelectedDocumentsSource;
import t3.utils.export.ui.wizard.ExportWizard;
import t3.utils.export.ui.wizard.options.ExportOptions;
import t3.utils.export.ui.wizard.options.ExportOptionsFactory;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.parsing.JsonParseException;
import t3.utils.state.State;
import t3.utils.text.TextRenderer;
import t3.utils.view.ViewContext;

/**
 * The documents of a collection on the server, a page at a time, filtered by a query, in a
 * tree whose fields can be edited.
 */
public class LiveCollectionView extends DocumentsViewBase implements DocumentsViewListener {

    private final DocumentsViewPanel queryPanel;

    public LiveCollectionView(Composite parent, Connection connection, String database, String collection) {
        super(parent, SWT.NONE, new ViewContext(connection, database, collection, new TextRenderer()));
        queryPanel = new DocumentsViewPanel(this);
        queryPanel.moveAbove(toolBarComposite);
        createResultsView(ViewMode.DEFAULT);
        // the visual query builder, saved per collection: its criteria make the filter that runQuery runs
        QueryEditor.open(this, connection.getId() + "/" + database + "." + collection, this::runQuery, () -> query.getFilter(),
                () -> resultsView.getTreeView().getDocument()).moveAbove(toolBarComposite);
        registerView(this);
        applyQuery(query, true);
    }

    @Override
    protected void createToolbarItems() {
        super.createToolbarItems();
        addLastPageItem();
        toolBarItems.add(addSearchItem(toolBar));
    }

    /**
     * Shows the first page of the documents that match the filter (shell syntax, empty for
     * all); a syntax error is shown with its position and leaves the view as it is.
     */
    public void runQuery(String filter) {
        queryPanel.setQueryText(filter);
        DocumentQuery next = new DocumentQuery();
        try {
            if (!filter.isBlank()) {
                next.setFilter(DocumentConverter.toDocument(new ShellJsonParser().parseDocumentSimple(filter, false)));
            }
        } catch (JsonParseException e) {
            showStatus("Query error: " + e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
            return;
        }
        applyQuery(next, true);
    }

    @Override
    protected void execute(DocumentQuery query) {
        runOperation("Load documents", () -> {
            // opening the client (its SSL context or SSH tunnel) may fail, and is reported as the load's failure
            MongoCollection<Document> source = documentService.getCollection(getConnection(), database, collection);
            List<DocumentRoot> documents = source.find(query.getFilter()).skip(query.getOffset()).limit(query.getLimit())
                    .map(DocumentConverter::convert).into(new java.util.ArrayList<>());
            // roots are named by their position and _id
            for (int i = 0; i < documents.size(); i++) {
                DocumentRoot root = documents.get(i);
                root.setName("(" + (query.getOffset() + i + 1) + ") " + root.getKeyedValue());
            }
            return new Page(documents, source.countDocuments(query.getFilter()));
        }, page -> showDocuments(page.documents(), page.total()), e -> report("Load Documents", e));
    }

    @Override
    public State createNodeAdapter() {
        return new LiveCollectionViewType(this);
    }

    private record Page(List<DocumentRoot> documents, long total) {
    }

    /** Adds the items that put a query by the selection into the query bar and run it. */
    @Override
    protected void populateContextMenu(Menu menu, ContextMenuInfo info) {
        super.populateContextMenu(menu, info);
        new MenuItem(menu, SWT.SEPARATOR);
        List documents = resultsView.getSelectedDocuments();
        List nodes = resultsView.getSelectedNodes();
        menuItem(menu, "Find by &_id", !documents.isEmpty(), () -> runQuery(QueryStringBuilder.buildIdQuery(documents, this)));
        menuItem(menu, "Find by Selected &Values", !documents.isEmpty() && info.isNonRootSelected(),
                () -> runQuery(QueryStringBuilder.buildQuery(documents, nodes, resultsView.getSelectedNode(), this)));
        menuItem(menu, "Copy as &$set Update", info.isNonRootSelected(), () -> copyText(
                QueryStringBuilder.buildSetUpdate(nodes, () -> resultsView.getSelectedNode(), this)));
    }

    /** Exports the selected or the shown documents through the export wizard, as an operation. */
    @Override
    public void exportDocuments() {
        String filter = new TextRenderer().formatValue(query.getFilter());
        ExportOptions options = ExportOptionsFactory.create();
        options.documentSource = new SelectedDocumentsSource(resultsView.getSelectedDocuments(), filter, database, collection);
        options.itemsSource = new ItemsSource("", resultsView.getTreeView().getDocument().getDocuments(), getConnection(), filter, database, collection);
        ExportWizard wizard = new ExportWizard(options);
        if (new AppWizardDialog(getShell(), wizard).open() == Window.OK) {
            DataManager manager = DataManager.getInstance();
            TaskRunner.submit(new ExportTask(manager, wizard.getSelectedItems(), wizard.getOutputOptions(), "T3WizardDialog", manager.getSettings().getName()));
        }
    }
}
