/*
 * Shows a document's fields as a checkable tree with a filter box and Select all and Deselect all
 * buttons, and keeps a FieldSelectionManager in step with the user's checks. The constructor
 * stacks a spinner panel over the content panel, then a background thread registers every node
 * with the manager and swaps the panels on the display thread. Typing in the filter sets marks on
 * the shared DocumentNode objects for each matching node and its ancestors. SearchFieldFilter
 * reads the filtering flag and those marks whenever the viewer refreshes. populate fills the
 * viewer once and checks the top-level fields.
 */
package t3.eldanex.gui.fieldtype;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;

import t3.eldanex.gui.fields.FieldSelectionManager;
import t3.utils.NamedThread;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.gui.FilterText;
import t3.utils.gui.SpinnerFactory;
import t3.utils.gui.SpinnerIcons;
import t3.utils.gui.TreeCheckViewer;
import t3.utils.gui.icons.IconType;
import t3.utils.gui.icons.ImageLoader;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;
import t3.utils.swt.ControlFactory;

public class FieldSelectionWidget {

    /**
     * Both buttons get listeners that hold this widget, so select-all and deselect-all act on the
     * same tree and manager.
     */
    private void createToolbar(Composite parent) {
        Composite toolbarPanel = new Composite(parent, SWT.NONE);
        toolbarPanel.setLayout(GridLayoutBuilder.createToolbar().columns(1).equalWidth(false).build());
        toolbarPanel.setLayoutData(GridDataBuilder.createBar().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        ToolBar toolBar = (ToolBar)ControlFactory.TOOL_BAR.create(toolbarPanel);
        toolBar.setLayoutData(GridDataBuilder.createBar().build());
        ToolItem selectAllItem = new ToolItem(toolBar, SWT.PUSH);
        selectAllItem.setText("Select all");
        selectAllItem.setImage(ImageLoader.load(IconType.SelectAll));
        selectAllItem.addSelectionListener(new SelectAllListener(this));
        ToolItem deselectAllItem = new ToolItem(toolBar, SWT.PUSH);
        deselectAllItem.setText("Deselect all");
        deselectAllItem.setImage(ImageLoader.load(IconType.DeselectAll));
        deselectAllItem.addSelectionListener(new DeselectAllListener(this));
    }

    /**
     * The filter text sits above the tree in a single grid column, and the tree takes the
     * remaining space in both directions.
     */
    private CheckboxTreeViewer createFilterBar(Composite parent) {
        Composite filterPanel = new Composite(parent, SWT.NONE);
        filterPanel.setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        filterPanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        FilterText filterText = new FilterText(filterPanel, "Click here to filter fields", SWT.SEARCH | SWT.ICON_SEARCH);
        filterText.setToolTipText("Filter fields by name.");
        filterText.setLayoutData(GridDataBuilder.createBar().grab(true, false).build());
        // Runs on each text change. With empty text, filtering is switched off, so the pass below
        // only clears every mark and the refresh shows the whole tree again.
        filterText.onChange(() -> {
            this.filtering = !filterText.getTextField().getText().isEmpty();
            String text = filterText.getTextField().getText();
            // A stack-based walk over every node reachable from the root's children; each visited
            // node loses its old mark before any new one is set.
            Stack stack = new Stack();
            stack.addAll(this.document.getChildren());
            List matches = new ArrayList();

            while(true) {
                // Clear all marks and collect the fields whose name matches the filter
                while(!stack.empty()) {
                    DocumentNode node = (DocumentNode)stack.pop();
                    node.setMarked(false);
                    if (node.isComplex()) {
                        stack.addAll(node.getChildren());
                    }

                    // Matching is a case-sensitive substring test on the node's own name; the text
                    // "ad" matches "address" but not "Address".
                    if (this.filtering && node.getName().contains(text)) {
                        matches.add(node);
                    }
                }

                if (this.filtering) {
                    Iterator iterator = matches.iterator();

                    while(true) {
                        // Mark each match together with all of its ancestors so the path stays visible
                        while(iterator.hasNext()) {
                            DocumentNode match = (DocumentNode)iterator.next();
                            match.setMarked(true);

                            // Following getParent up to null marks the whole path. If "customer"
                            // holds "address" and the text is "ad", both are marked, while a
                            // sibling such as "name" stays unmarked and is hidden. Children of a
                            // match stay hidden unless they match as well.
                            for(DocumentNode ancestor = match.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
                                ancestor.setMarked(true);
                            }
                        }

                        // The refresh must come after the marking, because SearchFieldFilter reads
                        // the marks while the viewer rebuilds; the manager's filter results are
                        // updated against the refreshed tree.
                        this.treeViewer.refresh();
                        this.selectionManager.updateFilterResults();
                        this.treeViewer.getTree().redraw();
                        return;
                    }
                } else {
                    // With filtering off, every mark has just been cleared and SearchFieldFilter
                    // accepts all nodes.
                    this.treeViewer.refresh();
                    this.selectionManager.updateFilterResults();
                    this.treeViewer.getTree().redraw();
                    return;
                }
            }
        });
        CheckboxTreeViewer viewer = this.createTree(filterPanel);
        viewer.getTree().setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        return viewer;
    }

    /**
     * The tree gets a panel of its own because TreeColumnLayout sizes the columns of the tree
     * inside the composite it is set on. The single column, with weight 1 and a 40-pixel minimum,
     * fills the width.
     */
    private CheckboxTreeViewer createTree(Composite parent) {
        Composite treePanel = new Composite(parent, SWT.NONE);
        Tree tree = (Tree)ControlFactory.TREE.create(treePanel);
        tree.setHeaderVisible(false);
        this.treeViewer = new TreeCheckViewer(tree);
        this.treeViewer.addTreeListener(new TreeExpansionHandler(this));
        TreeViewerColumn column = new TreeViewerColumn(this.treeViewer, SWT.LEFT);
        column.setLabelProvider(new NameLabelProvider(this));
        column.getColumn().setWidth(100);
        TreeColumnLayout columnLayout = new TreeColumnLayout();
        columnLayout.setColumnData(column.getColumn(), new ColumnWeightData(1, 40));
        treePanel.setLayout(columnLayout);
        treePanel.setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());
        // The content provider, the filter and the check listener are all attached before any
        // input is set, so the first setInput in populate already goes through them.
        this.treeViewer.setContentProvider(new FieldTreeContentProvider(this));
        this.treeViewer.addFilter(new SearchFieldFilter(this));
        // Each user check or uncheck goes to the manager. selectionManager is assigned only after
        // this method returns, but the listener reads it only when an event fires.
        this.treeViewer.addCheckStateListener((event) -> {
            DocumentNode element = (DocumentNode)event.getElement();
            this.selectionManager.setFieldChecked(element, event.getChecked());
        });
        return this.treeViewer;
    }

    /**
     * Only the first call has an effect, because setInput leaves the input non-null. The top-level
     * "_id" field is left out of the input, and then each top-level child is checked.
     */
    public void populate() {
        if (this.treeViewer.getInput() == null) {
            this.treeViewer.setInput(this.document.getChildren().stream().filter((node) -> {
                return !node.getPath().equals("_id");
            }).toArray((size) -> {
                return new DocumentNode[size];
            }));
            Iterator iterator = this.document.getChildren().iterator();

            while(iterator.hasNext()) {
                DocumentNode child = (DocumentNode)iterator.next();
                this.treeViewer.setChecked(child, true);
            }
        }

    }

    /**
     * The consumer is handed to the FieldSelectionManager. The tree and the manager both exist
     * before the background thread starts, so addItem always has a manager to call.
     */
    public FieldSelectionWidget(Composite parent, DocumentRoot document, Consumer consumer) {
        this.document = document;
        Composite container = new Composite(parent, SWT.NONE);
        StackLayout stackLayout = new StackLayout();
        container.setLayout(stackLayout);
        container.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).hint(SWT.DEFAULT, 400).build());
        Composite loadingPanel = new Composite(container, SWT.BORDER);
        loadingPanel.setLayout(GridLayoutBuilder.create().build());
        loadingPanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).build());
        SpinnerFactory.create(loadingPanel, SWT.NONE, SpinnerIcons.Spinner16x16).setLayoutData(GridDataBuilder.create().align(SWT.CENTER, SWT.BOTTOM).grab(true, true).build());
        Label messageLabel = new Label(loadingPanel, SWT.NONE);
        messageLabel.setText("Scanning collection for available fields. Please wait");
        messageLabel.setLayoutData(GridDataBuilder.create().align(SWT.CENTER, SWT.TOP).grab(true, true).build());
        Composite contentPanel = new Composite(container, SWT.NONE);
        contentPanel.setLayout(GridLayoutBuilder.create().build());
        contentPanel.setLayoutData(GridDataBuilder.create().build());
        this.createToolbar(contentPanel);
        CheckboxTreeViewer viewer = this.createFilterBar(contentPanel);
        this.selectionManager = new FieldSelectionManager(viewer, consumer);
        // The spinner panel shows first; the content panel replaces it only after loading
        // finishes.
        stackLayout.topControl = loadingPanel;
        container.layout();
        // Register all fields in the background, then swap the spinner for the tree on the UI thread
        (new NamedThread(() -> {
            // ArrayDeque.pop takes from the front and addAll appends at the back, so nodes are
            // registered level by level: all top-level fields first, then their children, and so
            // on.
            Deque deque = new ArrayDeque(document.getChildren());

            while(!deque.isEmpty()) {
                DocumentNode node = (DocumentNode)deque.pop();
                if (node.isComplex()) {
                    deque.addAll(node.getChildren());
                }

                // Every node, complex or not, is added to the manager with the flag set to true.
                this.selectionManager.addItem(node, true);
            }

            // SWT widgets may only be changed on the display thread, so finishLoading and the
            // panel swap are posted there after the last addItem call.
            LayoutHelper.runOnDisplay(() -> {
                this.selectionManager.finishLoading();
                stackLayout.topControl = contentPanel;
                container.layout();
            });
        }, "FieldSelectionTreeWidget")).start();
    }

    /**
     * Written by the filter text listener and read by SearchFieldFilter; it is true while the
     * filter text is non-empty.
     */
    boolean filtering;
    /**
     * Assigned in createTree as a TreeCheckViewer; createFilterBar returns this same instance.
     */
    private CheckboxTreeViewer treeViewer;
    /**
     * The root whose children feed the tree input, the filter walk and the loading thread.
     */
    DocumentRoot document;
    final FieldSelectionManager selectionManager;
}
