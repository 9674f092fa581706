/*
 * Puts a connection combo, an editable database combo, a Run button and a status line above a
 * vertical split: the SQL editor and bookmarks at the top, and a results tree below. Run goes
 * through a PermissionGuardedAction, which calls back run with the target type. run parses the
 * text with Query, runs it on the database named in the combo on the current connection, and fills
 * the results view. The connection field is shared: connectSelected replaces it, and run and
 * createBookmark read it. Bookmarks record the text and database, and onSelected puts them back.
 */
package t3.eldanex.gui.view;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.mongodb.MongoException;

import app.eldanex.gui.MainWindow;
import app.utils.docsview.StaticDocumentsView;
import app.utils.docsview.ViewMode;
import t3.utils.action.TargetType;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.error.TranslationException;
import t3.utils.preferences.store.AppPreferences;
import t3.utils.settings.view.ViewType;
import t3.utils.sql.Query;
import t3.utils.text.TextRenderer;
import t3.utils.view.ViewContext;

/**
 * The SQL query view: an SQL editor on a connection's database, run (all, or the selected text)
 * where the edition allows SQL queries, the results, and the bookmarks of queries.
 */
public class SqlQueryView extends Composite {

    /**
     * Same order as the connection combo's items, so a combo index picks its connection.
     */
    private final List<Connection> connections;
    Connection connection;
    final Combo connectionCombo;
    final Combo databaseCombo;
    final StyledText editor;
    final Label status;
    final BookmarksPanel bookmarks;
    final StaticDocumentsView resultsView;
    final PermissionGuardedAction runAction;

    public SqlQueryView(Composite parent, Connection connection, String database) {
        super(parent, SWT.NONE);
        this.connection = connection;
        setLayout(new GridLayout(4, false));
        // A copy, so adding the given connection does not touch the manager's own list.
        connections = new java.util.ArrayList<>(ConnectionManager.getInstance().getConnections());
        if (!connections.contains(connection)) {
            // An unknown connection goes first so the combo can still select it (index 0).
            connections.add(0, connection);
        }
        connectionCombo = new Combo(this, SWT.READ_ONLY);
        connectionCombo.setItems(connections.stream().map(Connection::getDisplayName).toArray(String[]::new));
        connectionCombo.select(connections.indexOf(connection));
        connectionCombo.addSelectionListener(new ConnectSelectionAdapter(this));
        // Editable, so a database missing from the list can be typed; run reads the text, not a
        // selected item.
        databaseCombo = new Combo(this, SWT.DROP_DOWN);
        databaseCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        databaseCombo.setText(database);
        Button run = new Button(this, SWT.PUSH);
        run.setText("Run");
        run.setToolTipText("Run the selected text, or all of it");
        run.addSelectionListener(new RunSelectionAdapter(this));
        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The callback ignores the context and runs the text chosen by the type.
        runAction = new PermissionGuardedAction(this, this, (context, type) -> run(type));

        SashForm split = new SashForm(this, SWT.VERTICAL);
        split.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
        SashForm sash = new SashForm(split, SWT.HORIZONTAL);
        editor = new StyledText(sash, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        bookmarks = new BookmarksPanel(sash, this);
        // The editor gets three quarters of the top row, the bookmarks one quarter.
        sash.setWeights(3, 1);
        resultsView = new StaticDocumentsView(split, ViewMode.SQL_QUERY, new ViewContext(null, null, null, new TextRenderer()),
                ViewType.TREE_VIEW, AppPreferences.getInstance().getPageSize());
        resultsView.setCopyEnabled(true);
        // The results take two thirds of the height.
        split.setWeights(1, 2);
    }

    /** Opens the view on the database in a tab of the main window. */
    public static void open(Connection connection, String database) {
        CTabFolder folder = MainWindow.getInstance().getTabFolder();
        CTabItem tab = new CTabItem(folder, SWT.CLOSE);
        tab.setText("SQL " + database);
        SqlQueryView view = new SqlQueryView(folder, connection, database);
        tab.setControl(view);
        // Closing the tab disposes the view.
        tab.addDisposeListener(e -> view.dispose());
        folder.setSelection(tab);
    }

    /** Works on the connection chosen in the combo and offers its databases. */
    void connectSelected() {
        // The combo index matches the connections list because the items were built from it.
        connection = connections.get(connectionCombo.getSelectionIndex());
        // The typed database is kept before setItems and put back after it, even when listing
        // fails.
        String database = databaseCombo.getText();
        try {
            databaseCombo.setItems(connection.getDatabases().toArray(String[]::new));
            showStatus("Connected to " + connection.getDisplayName());
        } catch (MongoException e) {
            showStatus("Could not connect: " + e.getMessage());
        }
        databaseCombo.setText(database);
    }

    /** Runs the selected text, or all of it if nothing is selected. */
    void runSelected() {
        // There is no context to pass. Any selected text gives SELECTION; otherwise the whole
        // editor runs.
        runAction.perform(null, editor.getSelectionCount() > 0 ? TargetType.SELECTION : TargetType.ALL);
    }

    /** Opens the selected bookmark: its query in the editor, on its database. */
    void onSelected() {
        Bookmark bookmark = bookmarks.getSelected();
        if (bookmark != null) {
            editor.setText(bookmark.getContent());
            // The key is the one createBookmark sets.
            Object database = bookmark.getAttributes().get("database");
            if (database != null) {
                databaseCombo.setText(database.toString());
            }
        }
    }

    /** Translates the SQL text and runs it on the database; errors are shown in the status line. */
    void run(TargetType type) {
        String sql = type == TargetType.SELECTION ? editor.getSelectionText() : editor.getText();
        try {
            List<Document> results = Query.parse(sql).run(connection.getClient().getDatabase(databaseCombo.getText()));
            resultsView.setItems(results);
            // Example: 1 result shows "1 document", 3 show "3 documents".
            showStatus(results.size() + (results.size() == 1 ? " document" : " documents"));
        } catch (TranslationException | MongoException | IllegalArgumentException e) {
            showStatus(e.getMessage());
        }
    }

    Bookmark createBookmark(String name) {
        Bookmark bookmark = new Bookmark(editor.getText(), Instant.now());
        bookmark.setName(name);
        // A random id, which BookmarksPanel.save uses as the file name.
        bookmark.setId(UUID.randomUUID());
        bookmark.setSessionId(connection.getId());
        // Stored so that onSelected can restore the database.
        bookmark.setAttributes(Map.of("database", databaseCombo.getText()));
        return bookmark;
    }

    void showStatus(String text) {
        status.setText(text);
        // Lays out only the label, so it resizes to the new text.
        layout(new org.eclipse.swt.widgets.Control[] { status });
    }
}
