/*
 * Opens a results view of the profiler entries that the server recorded for the collection
 * selected in the connection tree. The method first reads the database's profiling level with the
 * profile command and -1, which reports the level without changing it. If that level is 0, it asks
 * the user whether to set level 2. A server error at this step shows an error dialog and returns
 * before any view opens.
 */
package t3.utils.profiler;

import java.util.ArrayList;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

import com.mongodb.MongoException;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import app.eldanex.gui.ConnectionNode;
import app.eldanex.gui.MainWindow;
import app.eldanex.gui.ResultTableView;
import t3.utils.gui.dialogs.ErrorDialog;

/**
 * The query profiler: the profiler entries (system.profile) of a collection, newest first. Where
 * the database's profiling is off, it offers to turn it on for all operations.
 */
public enum QueryProfiler {
    INSTANCE;

    static final int MAX_ENTRIES = 100;

    /** Shows the entries of the collection selected in the connection tree. */
    public void logQueryProfilerFromConnectionTreeCollection() {
        // Anything but a collection, including an empty selection whose first element is null,
        // makes this do nothing.
        if (!(((IStructuredSelection) MainWindow.getInstance().getTreeViewer().getSelection()).getFirstElement()
                instanceof ConnectionNode.Collection collection)) {
            return;
        }
        // The namespace is database.collection, e.g. shop.orders, matching the ns field of
        // profiler entries.
        String ns = collection.database().name() + "." + collection.name();
        MongoDatabase database = collection.owner().getConnection().getClient().getDatabase(collection.database().name());
        try {
            // If the user declines, profiling stays off and the view still opens, so it may show
            // no entries.
            if (database.runCommand(new Document("profile", -1)).get("was", Number.class).intValue() == 0
                    && MessageDialog.openQuestion(MainWindow.getShell(), "Query Profiler", "Profiling is off for the database "
                            + collection.database().name() + ". Turn it on for all operations?")) {
                database.runCommand(new Document("profile", 2));
            }
        } catch (MongoException e) {
            ErrorDialog.show(MainWindow.getShell(), "Query Profiler", e);
            return;
        }
        // The query is passed as a supplier outside the try, so errors it raises are not handled
        // by the catch above; at most MAX_ENTRIES (100) entries, newest ts first, are read.
        ResultTableView.open("Profiler: " + ns, () -> database.getCollection("system.profile").find(Filters.eq("ns", ns))
                .sort(Sorts.descending("ts")).limit(MAX_ENTRIES).into(new ArrayList<>()));
    }
}
