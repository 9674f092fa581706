/*
 * Shows a document's fields in a tree with name and type columns, under a title and a filter box.
 * Typing marks each field whose name contains the text, together with its ancestors, and the
 * viewer filter then shows only marked nodes. Emptying the text clears every mark and brings back
 * the whole tree. setDocument swaps in a new document and makes its top-level fields the tree
 * input, and the filter always works on the current document.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;

import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.gui.FilterText;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.ControlFactory;

/**
 * A titled tree of a document's fields with their types, and a filter on their names.
 */
public class FieldListPanel extends Composite {
    /**
     * True while the filter text is non-empty; only marked nodes are shown then.
     */
    boolean filtering = false;
    private TreeViewer viewer;
    /**
     * Starts as an empty document so the filter has something to walk before setDocument is first
     * called.
     */
    private DocumentRoot document = new DocumentRoot();

    public FieldListPanel(Composite parent, String title) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        new Label(this, SWT.NONE).setText(title);
        FilterText filterText = new FilterText(this, "Click here to filter fields", SWT.SEARCH | SWT.ICON_SEARCH);
        filterText.setLayoutData(GridDataBuilder.createBar().grab(true, false).build());
        // Marks each field whose name holds the text, with its ancestors, so their paths stay shown.
        filterText.onChange(() -> {
            String text = filterText.getTextField().getText();
            // The flag is package-visible so that the filter and the label provider built with
            // this panel can read it.
            filtering = !text.isEmpty();
            // Clearing all marks first removes those left by the previous text.
            document.getDescendants().forEach(node -> node.setMarked(false));
            // String.contains is case-sensitive, so "Id" does not match a field named "userid".
            document.getDescendants().stream().filter(node -> filtering && node.getName().contains(text)).forEach(node -> {
                // Walks up until getParent returns null. For a matching field c under b under a,
                // it marks c, b and a, so the path to the match stays visible.
                for (DocumentNode n = node; n != null; n = n.getParent()) {
                    n.setMarked(true);
                }
            });
            // refresh runs the filter again on the new marks, and expandAll opens the tree so that
            // deeply nested matches can be seen.
            viewer.refresh();
            viewer.expandAll();
        });

        Composite treePanel = new Composite(this, SWT.NONE);
        treePanel.setLayoutData(GridDataBuilder.createFill().build());
        Tree tree = ControlFactory.DEFAULT.create(treePanel);
        tree.setHeaderVisible(true);
        viewer = new TreeViewer(tree);
        TreeColumnLayout columnLayout = new TreeColumnLayout();
        TreeViewerColumn name = new TreeViewerColumn(viewer, SWT.LEFT);
        name.getColumn().setText("Field");
        name.setLabelProvider(new FieldNameLabelProvider(this));
        columnLayout.setColumnData(name.getColumn(), new ColumnWeightData(3, 60));
        TreeViewerColumn type = new TreeViewerColumn(viewer, SWT.LEFT);
        type.getColumn().setText("Type");
        type.setLabelProvider(ColumnLabelProvider.createTextProvider(e -> ((DocumentNode) e).getFieldType().getDescription()));
        columnLayout.setColumnData(type.getColumn(), new ColumnWeightData(2, 40));
        treePanel.setLayout(columnLayout);
        viewer.setContentProvider(new DocTreeContentProvider(this));
        viewer.addFilter(new MatchingFieldFilter(this));
    }

    public void setDocument(DocumentRoot document) {
        this.document = document;
        // Only the top-level fields are given as input; their children come from the content
        // provider.
        viewer.setInput(document.getChildren().toArray(new DocumentNode[0]));
        viewer.expandAll();
    }

    public DocumentRoot getDocument() {
        return document;
    }

    /** The selected field, or null. */
    public DocumentNode getSelectedNode() {
        return (DocumentNode) viewer.getStructuredSelection().getFirstElement();
    }

    public TreeViewer getViewer() {
        return viewer;
    }
}
