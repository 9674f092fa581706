package app.eldanex.gui;

import org.bson.Document;

/**
 * The collection menu's tools on the collection selected in the connection tree.
 */
public class ToolActions {

    private final MainWindow window;

    ToolActions(MainWindow window) {
        this.window = window;
    }

    /** Analyze Schema...: the fields of a sample of the collection's documents with their types. */
    public void openSchemaExplorer() {
        ConnectionNode.Collection selected = window.getCollectionActions().selected().get(0);
        SchemaAnalysisView.open(CollectionActions.collection(selected), selected.database().name() + "." + selected.name());
    }

    public void openCompare() {
        // joined to SyncLaunchDialog.open by the integrator
        throw new IllegalStateException("joined by issue 10");
    }

    /** Collection Statistics: the collection's collStats, a row per field. */
    void showCollectionStatistics() {
        ConnectionNode.Collection selected = window.getCollectionActions().selected().get(0);
        ResultTableView.open("Statistics: " + selected.database().name() + "." + selected.name(), () -> {
            Document stats = selected.owner().getConnection().getClient().getDatabase(selected.database().name())
                    .runCommand(new Document("collStats", selected.name()));
            return stats.entrySet().stream().map(e -> new Document("Field", e.getKey()).append("Value", e.getValue())).toList();
        });
    }
}
