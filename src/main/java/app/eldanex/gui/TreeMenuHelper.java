/*
 * Owns the connection tree's context menu and rebuilds it each time the menu is about to show.
 * fill wraps the viewer's selection in SelectedItems: a single database gets four fixed items, and
 * a non-empty selection of collections with one key gets a MenuState and a CollectionMenuBuilder
 * that is handed this helper. Any other selection leaves the menu empty. The add methods each put
 * in items whose actions read the selection again when clicked, through the window's collection
 * actions, not through the SelectedItems of fill.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Menu;

import com.mongodb.MongoException;
import com.mongodb.client.MongoDatabase;

import t3.eldanex.gui.collection.AddCollectionDialog;
import t3.eldanex.gui.view.SqlQueryView;
import t3.utils.AppInfo;
import t3.utils.IdValidator;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.gui.dialogs.ErrorDialog;

/**
 * The connection tree's context menu. On show it wraps the selection in a SelectedItems: for
 * collections of one connection it sets a MenuState and lets a CollectionMenuBuilder fill the
 * menu; for a database it offers Add Collection, Paste, Import and the SQL query view. Also the items the builder
 * asks for.
 */
class TreeMenuHelper {

    private final MainWindow window;
    private final TreeViewer viewer;

    TreeMenuHelper(MainWindow window, TreeViewer viewer) {
        this.window = window;
        this.viewer = viewer;
        // The menu belongs to the tree, and the Show listener refills it so its items match the
        // selection at that moment.
        Menu menu = new Menu(viewer.getTree());
        viewer.getTree().setMenu(menu);
        menu.addListener(SWT.Show, e -> fill(menu));
    }

    private void fill(Menu menu) {
        // Without clearing, the items from the previous showing would stay in the menu.
        MenuUtils.clear(menu);
        SelectedItems selection = SelectedItems.of(((IStructuredSelection) viewer.getSelection()).toArray());
        if (selection.isSingleInstanceOf(ConnectionNode.Database.class)) {
            ConnectionNode.Database database = (ConnectionNode.Database) selection.getItems().get(0);
            ConnectionNode node = database.owner();
            MenuUtils.addItem(menu, "&Add Collection...", () -> AddCollectionDialog.open(MainWindow.getShell(), node.getConnection(), database.name()));
            // Disabled when the node's clipboardContents is empty; the label then ends with "Paste
            // ".
            MenuUtils.addItemEnabled(menu, "&Paste " + node.clipboardContents, !node.clipboardContents.isEmpty(), node::pasteCollections);
            MenuUtils.addItem(menu, "&Import Data...", node::importData);
            MenuUtils.addItem(menu, "&SQL Query", () -> SqlQueryView.open(node.getConnection(), database.name()));
        } else if (!selection.isEmpty() && selection.allInstancesOf(ConnectionNode.Collection.class) && selection.allSameKey()) {
            ConnectionNode node = ((ConnectionNode.Collection) selection.getItems().get(0)).owner();
            CollectionMenuBuilder builder = new CollectionMenuBuilder(node, window, this, AppInfo.getName(), "collection");
            MenuState state = MenuState.forCollections(selection);
            // The order of these three builder calls is the order of the groups in the menu.
            builder.buildContextMenu(menu, state);
            builder.addCollectionItems(menu, state);
            builder.addToolItems(menu, state);
        }
        int last = menu.getItemCount() - 1;
        // Removes a separator left at the end, for example one added after the last group.
        if (last >= 0 && (menu.getItem(last).getStyle() & SWT.SEPARATOR) != 0) {
            menu.getItem(last).dispose();
        }
    }

    private List<ConnectionNode.Collection> selected() {
        // Called only when an item is chosen, so actions act on the selection at click time.
        return window.getCollectionActions().selected();
    }

    private static String namespace(ConnectionNode.Collection collection) {
        return collection.database().name() + "." + collection.name();
    }

    private static void separate(Menu menu, boolean separate) {
        if (separate) {
            MenuUtils.addSeparator(menu);
        }
    }

    /** Copy Name(s): the namespaces of the selected collections, a line each, as text. */
    void addTransferItems(Menu menu, MenuState menuState) {
        // IdValidator.pluralize gets true when the selection is not a single collection.
        MenuUtils.addItem(menu, "Copy &" + IdValidator.pluralize("Name", !menuState.singleSelection), () -> {
            Clipboard clipboard = new Clipboard(menu.getDisplay());
            try {
                // Example: shop.orders and shop.users give the text "shop.orders\nshop.users".
                String text = String.join("\n", selected().stream().map(TreeMenuHelper::namespace).toList());
                clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
            } finally {
                // Clipboard holds system resources; disposing in finally frees it even if
                // setContents throws.
                clipboard.dispose();
            }
        });
    }

    /** Open Collection(s): a documents view for each selected collection. */
    void addOpenItems(Menu menu, MenuState menuState, boolean separatorBefore, boolean separatorAfter) {
        separate(menu, separatorBefore);
        MenuUtils.addItem(menu, "&Open " + IdValidator.pluralize("Collection", !menuState.singleSelection), () -> selected()
                .forEach(c -> window.openCollection(c.owner().getConnection(), c.database().name(), c.name())));
        separate(menu, separatorAfter);
    }

    /** Select All in Database: selects every collection of the selected collection's database. */
    void addSelectionItems(Menu menu, MenuState menuState, boolean separatorBefore, boolean separatorAfter) {
        separate(menu, separatorBefore);
        MenuUtils.addItem(menu, "Select &All in Database", () -> {
            // Only the first selected collection's database is used.
            ConnectionNode.Database database = selected().get(0).database();
            viewer.setSelection(new StructuredSelection(database.owner().getCollections(database)));
        });
        separate(menu, separatorAfter);
    }

    /** Add View Here...: asks a name and a pipeline, and creates a view of them on the collection. */
    void addViewItem(Menu menu, String label, boolean enabled) {
        MenuUtils.addItemEnabled(menu, label, enabled, () -> {
            ConnectionNode.Collection source = selected().get(0);
            InputDialog name = new InputDialog(MainWindow.getShell(), "Add View", "Name of the view on " + source.name() + ":",
                    source.name() + "_view", text -> text.isBlank() ? "Enter a name." : null);
            if (name.open() != Window.OK) {
                return;
            }
            InputDialog pipeline = new InputDialog(MainWindow.getShell(), "Add View", "Pipeline (an array of stages):", "[]",
                    text -> {
                        try {
                            // The same parser checks the text here and builds the stages later, so
                            // any accepted text is what createView gets.
                            parsePipeline(text);
                            return null;
                        } catch (RuntimeException e) {
                            return "Not a pipeline: " + e.getMessage();
                        }
                    });
            if (pipeline.open() != Window.OK) {
                return;
            }
            try {
                MongoDatabase database = source.owner().getConnection().getClient().getDatabase(source.database().name());
                // The name is trimmed; the validator already rejected blank text, so the trimmed
                // name is never empty.
                database.createView(name.getValue().trim(), source.name(), parsePipeline(pipeline.getValue()));
            } catch (MongoException e) {
                ErrorDialog.show(MainWindow.getShell(), "Add View", e);
            }
            // Outside the try, so the node is reloaded even after a failed createView.
            source.owner().refresh();
        });
    }

    static List<BsonDocument> parsePipeline(String text) {
        // Example: "[{\"$match\": {\"a\": 1}}]" gives one stage and "[]" an empty pipeline; text
        // that is not an array fails in parse, and an element that is not a document fails in
        // asDocument.
        return BsonArray.parse(text).stream().map(BsonValue::asDocument).toList();
    }

    /** Collection Info...: the collection's entry of listCollections (type, options, id index). */
    void addObjectItems(Menu menu, MenuState menuState, String kind) {
        MenuUtils.addItem(menu, kind + " &Info...", () -> {
            ConnectionNode.Collection collection = selected().get(0);
            try {
                MongoDatabase database = collection.owner().getConnection().getClient().getDatabase(collection.database().name());
                // Reads the whole listCollections answer and keeps the entry whose name matches;
                // no match shows an empty text.
                String info = database.listCollections().into(new ArrayList<>()).stream()
                        .filter(c -> collection.name().equals(c.getString("name"))).map(Document::toJson).findFirst().orElse("");
                Dialogs.showInfo(MainWindow.getShell(), kind + " " + namespace(collection), info);
            } catch (MongoException e) {
                ErrorDialog.show(MainWindow.getShell(), kind + " Info", e);
            }
        });
    }

    void addQueryProfilerItem(Menu menu, Runnable action) {
        MenuUtils.addItem(menu, "&Query Profiler", action);
    }

    /** Refresh: reloads the databases and collections of the selection's connection. */
    void addExtensionItems(Menu menu) {
        // Reloads only the first selected collection's node; since the menu demands one key, that
        // is the selection's connection.
        MenuUtils.addItem(menu, "Re&fresh", () -> selected().get(0).owner().refresh());
    }
}
