/*
 * Builds the context menu for index nodes and indexes folders, and rebuilds its items on each
 * menu-detect event from the current selection. The items open the index editor, or call
 * IndexManager to hide, unhide, drop, copy or paste indexes. Each changing command goes through
 * run, which logs and shows a failure and then reloads the folder's indexes. Write items are
 * disabled on read-only connections, and Hide and Drop are disabled for the _id_ index.
 */
package t3.eldanex.gui.index;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.ConnectionNode;
import t3.eldanex.gui.index.dialog.IndexEditorPage;
import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.Dialogs;

/**
 * Context menu of the connection tree's index nodes and indexes folders; the menus of other
 * nodes are left alone.
 */
public final class IndexMenu {

    private IndexMenu() {
    }

    public static void install(TreeViewer viewer) {
        Tree tree = viewer.getTree();
        Menu menu = new Menu(tree);
        tree.addListener(SWT.MenuDetect, e -> {
            List<?> selected = viewer.getStructuredSelection().toList();
            // Any selected element that is neither an index nor an indexes folder, or an empty
            // selection, returns early and leaves the event to the tree's other menus.
            if (selected.isEmpty() || !selected.stream().allMatch(o -> o instanceof ConnectionNode.Index || o instanceof ConnectionNode.Indexes)) {
                return;
            }
            // Setting doit to false suppresses the tree's own menu; the one Menu is reused, so its
            // old items are disposed before it is filled again.
            e.doit = false;
            for (MenuItem item : menu.getItems()) {
                item.dispose();
            }
            fill(menu, tree.getShell(), selected);
            menu.setLocation(e.x, e.y);
            menu.setVisible(true);
        });
    }

    /** The items for the selected index nodes, or indexes folder, of one collection. */
    static void fill(Menu menu, Shell shell, List<?> selected) {
        // The folder comes from the first selected element, and the filter below keeps only
        // indexes of that folder. For example, two selected indexes of a.x and one of a.y, with an
        // a.x index first, leave two nodes.
        ConnectionNode.Indexes folder = selected.get(0) instanceof ConnectionNode.Index index ? index.folder() : (ConnectionNode.Indexes) selected.get(0);
        Connection connection = folder.collection().owner().getConnection();
        String database = folder.collection().database().name();
        String collection = folder.collection().name();
        List<DataNode> nodes = selected.stream().filter(o -> o instanceof ConnectionNode.Index i && i.folder().equals(folder))
                .map(o -> ((ConnectionNode.Index) o).node()).toList();
        boolean editable = !connection.isReadOnly();

        item(menu, "&Add Index...", editable, () -> IndexEditorPage.open(shell, connection, database, collection));
        // Edit stays enabled on read-only connections because the editor then opens with its
        // inputs disabled.
        if (nodes.size() == 1) {
            IndexDefinition index = nodes.get(0).getIndexInfo();
            item(menu, "&Edit Index...", true, () -> IndexEditorPage.open(shell, connection, database, collection, index));
            boolean hide = !index.isHidden();
            // The item follows the current state: a visible index offers Hide (hide is true), a
            // hidden one offers Unhide.
            item(menu, hide ? "&Hide Index" : "&Unhide Index", editable && !"_id_".equals(index.getName()), () -> run(shell, folder, hide ? IndexAction.HIDE : IndexAction.UNHIDE,
                    () -> IndexManager.setHidden(connection, database, collection, index.getName(), hide)));
        }
        if (!nodes.isEmpty()) {
            boolean several = nodes.size() > 1;
            // The confirmation names all indexes, for example "Drop a_1, b_1 of db.coll?"; drops
            // run one at a time, so a failure stops the rest while earlier drops stay done.
            item(menu, several ? "D&rop Indexes" : "D&rop Index", editable && nodes.stream().noneMatch(n -> "_id_".equals(n.getName())), () -> {
                if (Dialogs.confirm(shell, "Drop Index", "Drop " + String.join(", ", nodes.stream().map(DataNode::getName).toList())
                        + " of " + database + "." + collection + "?", "Drop")) {
                    run(shell, folder, IndexAction.DROP, () -> nodes.forEach(n -> IndexManager.drop(connection, database, collection, n.getName())));
                }
            });
            item(menu, several ? "&Copy Indexes" : "&Copy Index", true, () -> {
                Clipboard clipboard = new Clipboard(shell.getDisplay());
                clipboard.setContents(new Object[] { IndexManager.toClipboardText(nodes) }, new Transfer[] { TextTransfer.getInstance() });
                clipboard.dispose();
            });
        }
        // The clipboard is read each time the menu opens, so Paste reflects its text at that
        // moment; text without copied indexes gives an empty list and disables Paste.
        Clipboard clipboard = new Clipboard(shell.getDisplay());
        List<IndexDefinition> copied = IndexManager.fromClipboardText((String) clipboard.getContents(TextTransfer.getInstance()));
        clipboard.dispose();
        item(menu, copied.size() > 1 ? "&Paste Indexes" : "&Paste Index", editable && !copied.isEmpty(), () -> run(shell, folder, IndexAction.PASTE, () -> {
            // Indexes are created in order; a failure ends the loop, the ones already created
            // remain, and run reports the error.
            for (IndexDefinition index : copied) {
                IndexManager.create(connection, database, collection, index);
            }
        }));
        item(menu, "Re&fresh", true, () -> refresh(folder));
    }

    /** Runs an index command, reports its failure, and lists the indexes again. */
    private static void run(Shell shell, ConnectionNode.Indexes folder, IndexAction action, IndexCommand command) {
        try {
            command.run();
        } catch (Exception e) {
            Logger.error(e, "index action {} failed", action);
            Dialogs.showError(shell, "Index Action " + action + " Failed", e.getMessage());
        }
        // The refresh runs even after a failure, so the tree shows whatever part of the command
        // took effect.
        refresh(folder);
    }

    private static void refresh(ConnectionNode.Indexes folder) {
        ConnectionNode.Collection collection = folder.collection();
        ConnectionNode.refreshIndexes(collection.owner().getConnection(), collection.database().name(), collection.name());
    }

    private static void item(Menu menu, String text, boolean enabled, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, e -> action.run());
    }

    /**
     * Unlike Runnable, this lets commands throw checked exceptions, which run catches and reports.
     */
    private interface IndexCommand {
        void run() throws Exception;
    }
}
