package app.eldanex.gui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.auth.AccountMenu;
import app.utils.concurrent.BackgroundExecutors;
import app.utils.concurrent.TaskRegistry;
import app.utils.docsview.LiveCollectionView;
import app.utils.document.ArrayField;
import app.utils.document.DiffState;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.eldanex.gui.index.IndexMenu;
import t3.eldanex.gui.jobs.ui.ScriptJobMenu;
import t3.operations.model.OperationType;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.settings.AppSettings;
import t3.utils.state.StateData;
import t3.utils.state.StateInitializer;
import t3.utils.state.StateManager;

/**
 * The program's main window and its start: the connection tree on the left, the tabs of views
 * and tools on the right.
 */
public class MainWindow {

    private static MainWindow instance;

    private final Shell shell;
    private final TreeViewer treeViewer;
    private final CTabFolder tabFolder;
    private final List<ConnectionNode> connectionNodes = new ArrayList<>();
    private List<SharedGroup> sharedGroups = List.of();
    private final CollectionActions collectionActions = new CollectionActions(this);
    private final ToolActions toolActions = new ToolActions(this);

    private MainWindow(Display display) {
        shell = new Shell(display);
        shell.setText("Eldanex");
        shell.setLayout(new FillLayout());
        SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
        treeViewer = new TreeViewer(sash, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        treeViewer.setContentProvider(new TreeContentProvider());
        treeViewer.setLabelProvider(new LabelProvider());
        treeViewer.setInput(connectionNodes);
        new TreeMenuHelper(this, treeViewer);
        treeViewer.addDoubleClickListener(e -> {
            if (((IStructuredSelection) e.getSelection()).getFirstElement() instanceof ConnectionNode.Collection c) {
                openCollection(c.owner().getConnection(), c.database().name(), c.name());
            }
        });
        SashForm right = new SashForm(sash, SWT.VERTICAL);
        tabFolder = new CTabFolder(right, SWT.BORDER | SWT.CLOSE);
        new OperationsPanel(right);
        right.setWeights(3, 1);
        AccountMenu.install(shell, treeViewer);
        ScriptJobMenu.install(shell, treeViewer, tabFolder);
        IndexMenu.install(treeViewer);
        sash.setWeights(1, 3);
        shell.setSize(1100, 700);
        shell.addDisposeListener(e -> {
            TaskRegistry.cancelAll();
            ConnectionManager.getInstance().getConnections().forEach(Connection::close);
            StateInitializer.INSTANCE.stop();
            StateManager.getInstance().stop();
            instance = null;
        });
    }

    /**
     * Open the main window on the current display, with a connection to the MongoDB address of
     * the settings, and show its tree.
     */
    public static MainWindow start() {
        StateManager.initializeAt(AppSettings.getInstance().getFolder().resolve("state"));
        StateManager.getInstance().start();
        MainWindow window = new MainWindow(Display.getDefault());
        DiffState.initColours();
        DocumentNode.registerConverters(StateData.getXStream());
        ArrayField.registerConverters(StateData.getXStream());
        DocumentRoot.registerConverters(StateData.getXStream());
        instance = window;
        StateInitializer.INSTANCE.start();
        String uri = AppSettings.getInstance().getMongoUri();
        Connection connection = new Connection(null, uri);
        // The same address keeps the same id across runs, so saved jobs and states find it again.
        connection.setId(UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)));
        ConnectionManager.getInstance().add(connection);
        window.shell.open();
        window.addConnection(connection);
        window.showSharedGroups();
        return window;
    }

    public static void main(String[] args) {
        MainWindow window = start();
        Display display = window.shell.getDisplay();
        while (!window.shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        BackgroundExecutors.shutdownAll();
        display.dispose();
    }

    public static MainWindow getInstance() {
        return instance;
    }

    public static Shell getShell() {
        return instance == null ? null : instance.shell;
    }

    public boolean isDisposed() {
        return shell.isDisposed();
    }

    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

    public CTabFolder getTabFolder() {
        return tabFolder;
    }

    /**
     * Open a tab with the documents of a collection, and show it.
     */
    public LiveCollectionView openCollection(Connection connection, String database, String collection) {
        CTabItem tab = new CTabItem(tabFolder, SWT.CLOSE);
        tab.setText(database + "." + collection);
        LiveCollectionView view = new LiveCollectionView(tabFolder, connection, database, collection);
        tab.setControl(view);
        tab.addDisposeListener(e -> view.dispose());
        tabFolder.setSelection(tab);
        return view;
    }

    public CollectionActions getCollectionActions() {
        return collectionActions;
    }

    public ToolActions getToolActions() {
        return toolActions;
    }

    public void openTool(OperationType type) {
        // joined to ReschemaTool.open by the integrator
        throw new IllegalStateException("joined by issue 9");
    }

    public void showCollectionStatistics() {
        toolActions.showCollectionStatistics();
    }

    /**
     * Show a connection in the tree and load its databases.
     */
    public ConnectionNode addConnection(Connection connection) {
        ConnectionNode node = new ConnectionNode(connection, treeViewer);
        connectionNodes.add(node);
        treeViewer.getTree().addFocusListener(new RefreshOnFocusListener(node));
        treeViewer.refresh();
        node.refresh();
        return node;
    }

    /**
     * Reload every connection node of the tree.
     */
    public void reload() {
        showSharedGroups();
        for (ConnectionNode node : connectionNodes) {
            node.refresh();
        }
    }

    public List<ConnectionNode> getConnectionNodes() {
        return connectionNodes;
    }

    /** Show the groups of connections that the Access Manager shares, if it is active. */
    private void showSharedGroups() {
        sharedGroups = SharedGroup.load(treeViewer);
        treeViewer.refresh();
        for (SharedGroup group : sharedGroups) {
            treeViewer.setExpandedState(group, true);
            group.nodes().forEach(ConnectionNode::refresh);
        }
    }

    /** Connection nodes, their databases, the databases' collections and their indexes; then the shared groups. */
    private final class TreeContentProvider implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object input) {
            List<Object> elements = new ArrayList<>((List<?>) input);
            elements.addAll(sharedGroups);
            return elements.toArray();
        }

        @Override
        public Object[] getChildren(Object parent) {
            if (parent instanceof SharedGroup group) {
                return group.nodes().toArray();
            }
            if (parent instanceof ConnectionNode node) {
                return node.getDatabases().toArray();
            }
            if (parent instanceof ConnectionNode.Database database) {
                return database.owner().getCollections(database).toArray();
            }
            if (parent instanceof ConnectionNode.Collection collection) {
                return new Object[] { new ConnectionNode.Indexes(collection) };
            }
            if (parent instanceof ConnectionNode.Indexes folder) {
                return folder.collection().owner().getIndexes(folder).toArray();
            }
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof ConnectionNode node) {
                return sharedGroups.stream().filter(group -> group.nodes().contains(node)).findFirst().orElse(null);
            }
            if (element instanceof ConnectionNode.Collection collection) {
                return collection.database();
            }
            if (element instanceof ConnectionNode.Database database) {
                return database.owner();
            }
            if (element instanceof ConnectionNode.Indexes folder) {
                return folder.collection();
            }
            if (element instanceof ConnectionNode.Index index) {
                return index.folder();
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return getChildren(element).length > 0;
        }
    }
}
