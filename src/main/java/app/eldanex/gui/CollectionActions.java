package app.eldanex.gui;

import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;

import com.mongodb.MongoException;
import com.mongodb.MongoNamespace;
import com.mongodb.client.MongoCollection;

import t3.eldanex.gui.index.dialog.IndexEditorPage;
import t3.utils.IdValidator;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.gui.dialogs.ErrorDialog;

/**
 * The collection menu's actions on the collections selected in the connection tree.
 */
public class CollectionActions {

    private final MainWindow window;

    CollectionActions(MainWindow window) {
        this.window = window;
    }

    /** The collections selected in the connection tree. */
    List<ConnectionNode.Collection> selected() {
        return ConnectionNode.selectedCollections(window.getTreeViewer());
    }

    static MongoCollection<Document> collection(ConnectionNode.Collection collection) {
        return collection.owner().getConnection().getClient().getDatabase(collection.database().name())
                .getCollection(collection.name());
    }

    /** Rename Collection...: asks the new name and renames the collection on the server. */
    public void renameCollection() {
        ConnectionNode.Collection selected = selected().get(0);
        InputDialog dialog = new InputDialog(MainWindow.getShell(), "Rename Collection", "New name of " + selected.name() + ":",
                selected.name(), name -> name.isBlank() ? "Enter a name." : name.equals(selected.name()) ? "" : null);
        if (dialog.open() != Window.OK) {
            return;
        }
        run("Rename Collection", selected, () -> collection(selected)
                .renameCollection(new MongoNamespace(selected.database().name(), dialog.getValue().trim())));
    }

    /** Clear Collection(s): deletes every document of the selected collections, once confirmed. */
    public void clearCollections() {
        List<ConnectionNode.Collection> selected = selected();
        if (confirm("Clear", selected, "All documents will be deleted.")) {
            run("Clear Collections", selected.get(0), () -> selected.forEach(c -> collection(c).deleteMany(new Document())));
        }
    }

    /** Drop Collection(s): drops the selected collections, once confirmed. */
    public void dropCollections() {
        List<ConnectionNode.Collection> selected = selected();
        if (confirm("Drop", selected, "The documents and indexes will be deleted.")) {
            run("Drop Collections", selected.get(0), () -> selected.forEach(c -> collection(c).drop()));
        }
    }

    /** Add Index...: the index editor on the collection. */
    public void addIndex() {
        ConnectionNode.Collection selected = selected().get(0);
        IndexEditorPage.open(MainWindow.getShell(), selected.owner().getConnection(), selected.database().name(), selected.name());
    }

    private static boolean confirm(String verb, List<ConnectionNode.Collection> selected, String consequence) {
        String noun = IdValidator.pluralize("Collection", selected.size());
        return Dialogs.confirm(MainWindow.getShell(), verb + " " + noun, verb + " " + noun.toLowerCase() + " "
                + String.join(", ", selected.stream().map(ConnectionNode.Collection::name).toList()) + "? " + consequence, verb);
    }

    /** Runs the work on the server, shows its error if it fails, and reloads the collection's connection. */
    private static void run(String title, ConnectionNode.Collection collection, Runnable work) {
        try {
            work.run();
        } catch (MongoException e) {
            ErrorDialog.show(MainWindow.getShell(), title, e);
        }
        collection.owner().refresh();
    }
}
