package app.eldanex.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.export.ExportDialog;
import app.utils.export.ImportDialog;
import t3.eldanex.gui.index.DataNode;
import t3.eldanex.gui.index.IndexDefinition;
import t3.eldanex.gui.index.IndexManager;
import t3.utils.connman.Connection;
import t3.utils.export.source.ExportSource;
import t3.utils.export.sources.CollectionSource;
import t3.utils.export.ui.wizard.ExportWizard;
import t3.utils.items.KeyedItem;

/**
 * A connection's node in the connection tree, with its databases and their collections as they
 * were when it was last refreshed.
 */
public class ConnectionNode {

    /** A database under a connection node. */
    public record Database(ConnectionNode owner, String name) {
        @Override
        public String toString() {
            return name;
        }
    }

    /** A collection (or view) under a database node. */
    public record Collection(Database database, String name) implements KeyedItem {
        public ConnectionNode owner() {
            return database.owner();
        }

        /** Collections of one connection node have the same key. */
        @Override
        public Object getKey() {
            return owner();
        }

        public CollectionSource source() {
            return new CollectionSource(owner().connection, database.name, name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The folder of a collection's indexes. */
    public record Indexes(Collection collection) {
        @Override
        public String toString() {
            return "Indexes";
        }
    }

    /** An index in a collection's indexes folder. */
    public record Index(Indexes folder, DataNode node) {
        @Override
        public String toString() {
            return node.getName() + " (" + node.getValuesAsString() + ")";
        }
    }

    private final Connection connection;
    private final TreeViewer viewer;
    private Map<Database, List<Collection>> databases = new LinkedHashMap<>();
    private final Map<Indexes, List<Index>> indexes = new HashMap<>();
    private String error;

    /** The collections copied in the tree, shared by all connection nodes. */
    private static final List<CollectionSource> clipboard = new ArrayList<>();

    /** Copy takes the collections selected in this node. */
    public final CollectionClipboard collectionClipboard = new CollectionClipboard();
    public final CollectionClipboard clipboardContents = collectionClipboard;
    public final CurrentOperations currentOperations = new CurrentOperations();

    ConnectionNode(Connection connection, TreeViewer viewer) {
        this.connection = connection;
        this.viewer = viewer;
    }

    public Connection getConnection() {
        return connection;
    }

    public List<Database> getDatabases() {
        return new ArrayList<>(databases.keySet());
    }

    public List<Collection> getCollections(Database database) {
        return databases.getOrDefault(database, List.of());
    }

    /**
     * Reload the databases and collections from the server and show them.
     */
    public void refresh() {
        Map<Database, List<Collection>> loaded = new LinkedHashMap<>();
        try {
            for (String name : connection.getDatabases()) {
                Database database = new Database(this, name);
                List<Collection> collections = new ArrayList<>();
                for (String collection : connection.getCollectionNames(name)) {
                    collections.add(new Collection(database, collection));
                }
                loaded.put(database, collections);
            }
            error = null;
        } catch (RuntimeException e) {
            Logger.error(e, "cannot list the databases of {}", connection);
            error = e.getMessage();
        }
        databases = loaded;
        indexes.clear();
        if (viewer != null && !viewer.getControl().isDisposed()) {
            viewer.refresh(this);
            viewer.setExpandedState(this, true);
        }
    }

    /** The collections selected in the tree. */
    static List<Collection> selectedCollections(TreeViewer viewer) {
        return ((IStructuredSelection) viewer.getSelection()).toList().stream()
                .filter(Collection.class::isInstance).map(Collection.class::cast).toList();
    }

    /** The selected database, or the database of the first selected collection. */
    private Database selectedDatabase() {
        Object first = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        return first instanceof Collection collection ? collection.database() : (Database) first;
    }

    private Shell getShell() {
        return viewer.getControl().getShell();
    }

    /** Export Collection(s)...: the export wizard on the selected collections. */
    public void exportCollections() {
        ExportWizard.open(getShell(), selectedCollections(viewer).stream().map(c -> (ExportSource) c.source()).toList());
    }

    /** Import Data...: into the selected collection, or a collection of the selected database. */
    public void importData() {
        Object first = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        ImportDialog.open(getShell(), connection, selectedDatabase().name(), first instanceof Collection c ? c.name() : null);
    }

    /** Paste: copies the collections on the clipboard into the selected database. */
    public void pasteCollections() {
        ExportDialog.paste(getShell(), List.copyOf(clipboard), connection, selectedDatabase().name());
    }

    /** The clipboard of copied collections; its text names them. */
    public final class CollectionClipboard {

        public void copy() {
            clipboard.clear();
            selectedCollections(viewer).forEach(c -> clipboard.add(c.source()));
        }

        public boolean isEmpty() {
            return clipboard.isEmpty();
        }

        @Override
        public String toString() {
            return clipboard.isEmpty() ? "Collections" : String.join(", ", clipboard.stream().map(Object::toString).toList());
        }
    }

    /** Current Operations: the operations in progress on the server, in a tab. */
    public final class CurrentOperations {

        public void show() {
            ResultTableView.open("Current Operations: " + connection.getDisplayName(), () -> connection.getClient()
                    .getDatabase("admin").runCommand(new Document("currentOp", 1)).getList("inprog", Document.class));
        }
    }

    /** The collection's indexes, listed from the server on first use. */
    public List<Index> getIndexes(Indexes folder) {
        return indexes.computeIfAbsent(folder, f -> {
            List<Index> loaded = new ArrayList<>();
            try {
                Collection c = f.collection();
                for (IndexDefinition definition : IndexManager.list(connection, c.database().name(), c.name())) {
                    DataNode node = new DataNode();
                    node.setName(definition.getName());
                    node.setType(definition.getIndexType());
                    node.setValues(new ArrayList<>(List.of(definition.getIndexType())));
                    node.getValues().addAll(definition.getDescriptions());
                    node.setIndexInfo(definition);
                    loaded.add(new Index(f, node));
                }
            } catch (RuntimeException e) {
                Logger.error(e, "cannot list the indexes of {}", f.collection());
            }
            return loaded;
        });
    }

    /** Lists a collection's indexes again, in every connection node of the main window that shows it. */
    public static void refreshIndexes(Connection connection, String database, String collection) {
        MainWindow window = MainWindow.getInstance();
        for (ConnectionNode node : window == null ? List.<ConnectionNode>of() : window.getConnectionNodes()) {
            if (node.connection == connection && !node.viewer.getControl().isDisposed()) {
                Indexes folder = new Indexes(new Collection(new Database(node, database), collection));
                node.indexes.remove(folder);
                node.viewer.refresh(folder);
            }
        }
    }

    @Override
    public String toString() {
        return error == null ? connection.getDisplayName()
                : connection.getDisplayName() + " (" + error + ")";
    }
}
