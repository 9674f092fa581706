/*
 * Reads up to SAMPLE_SIZE documents of a collection, converts each to a DocumentRoot and hands the
 * sample to FieldTypeStats.analyze, which returns an ArrayField tree of fields. A JFace TreeViewer
 * shows that tree in three columns, each label computed from a DocumentNode by a function given to
 * column. The occurrence and type columns both read the per-type counts held in a node's
 * FieldTypeStats attribute. The viewer opens fully expanded in a new tab through
 * ResultTableView.showTab.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;

import com.mongodb.client.MongoCollection;

import app.utils.document.ArrayField;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.utils.analysis.FieldTypeStats;
import t3.utils.bson.DocumentConverter;

/**
 * Analyze Schema: merges a sample of a collection's documents into one tree of fields and shows
 * each field with how often it occurs and the types it held, with their share.
 */
final class SchemaAnalysisView {

    /**
     * Caps the documents read; find with a limit takes the first ones the server returns, not a
     * random sample.
     */
    static final int SAMPLE_SIZE = 1000;

    private SchemaAnalysisView() {
    }

    static TreeViewer open(MongoCollection<Document> collection, String title) {
        List<DocumentRoot> sample = collection.find().limit(SAMPLE_SIZE).map(DocumentConverter::fromDocument).into(new ArrayList<>());
        ArrayField schema = FieldTypeStats.analyze(collection.getNamespace().getCollectionName(), sample);
        TreeViewer viewer = new TreeViewer(MainWindow.getInstance().getTabFolder(), SWT.BORDER | SWT.FULL_SELECTION);
        viewer.getTree().setHeaderVisible(true);
        // The header gives the number actually read, fewer than SAMPLE_SIZE when the collection is
        // smaller.
        column(viewer, "Field (" + sample.size() + " documents sampled)", 250, DocumentNode::getName);
        column(viewer, "Occurrences", 100, node -> String.valueOf(occurrences(node)));
        column(viewer, "Types", 400, SchemaAnalysisView::types);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The schema root is itself a node, so the top rows are its children and the root
                // has no row of its own.
                return getChildren(input);
            }

            @Override
            public Object[] getChildren(Object parent) {
                return ((DocumentNode) parent).getChildren().toArray();
            }

            @Override
            public Object getParent(Object element) {
                return ((DocumentNode) element).getParent();
            }

            @Override
            public boolean hasChildren(Object element) {
                return !((DocumentNode) element).getChildren().isEmpty();
            }
        });
        viewer.setInput(schema);
        viewer.expandAll();
        ResultTableView.showTab("Schema: " + title, viewer.getControl());
        return viewer;
    }

    private static void column(TreeViewer viewer, String title, int width, Function<DocumentNode, String> text) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((DocumentNode) element);
            }
        });
    }

    private static Map<FieldType, Integer> counts(DocumentNode node) {
        // The same type-count map feeds both occurrences and types.
        return node.computeAttribute(FieldTypeStats.class, FieldTypeStats::new).typeCounts;
    }

    private static int occurrences(DocumentNode node) {
        // Occurrences are the sum of the per-type counts: 2 strings and 1 Int32 give 3.
        return counts(node).values().stream().mapToInt(Integer::intValue).sum();
    }

    /** The types the field held, the most frequent first, e.g. "String 2 (67%), Int32 1 (33%)". */
    static String types(DocumentNode node) {
        // A node with no counts gives an empty stream and so an empty string, with no division
        // done.
        int total = occurrences(node);
        // Example: String 2 and Int32 1 with total 3 give 100.0 * 2 / 3 = 66.67, rounded to 67,
        // and 33.33, rounded to 33. Each share is rounded on its own, so the shares need not add
        // up to 100.
        return counts(node).entrySet().stream()
                .sorted(Map.Entry.<FieldType, Integer>comparingByValue().reversed())
                .map(e -> e.getKey().getDescription() + " " + e.getValue() + " (" + Math.round(100.0 * e.getValue() / total) + "%)")
                .collect(Collectors.joining(", "));
    }
}
