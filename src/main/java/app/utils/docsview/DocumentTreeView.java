/*
 * Shows a document model as a three-column tree (key, value, type) under a search bar, with
 * keyboard shortcuts, text drag support and optional in-place editing of keys and values. The
 * constructor builds the SWT tree, fonts, JFace viewer, label providers and listeners. setDocument
 * then feeds the model to the viewer and restores expansion and key order from a static cache that
 * all instances share, keyed by view mode and document; later expansion and key-order changes are
 * written back into that cache. Search collects matching nodes across every root and marks them so
 * the label providers can highlight them. setDocument must run before methods that read the
 * document, such as selectRoot or refreshDocumentNode.
 */
package app.utils.docsview;

import com.google.common.collect.Iterables;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DragDetectEvent;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.core.edit.EditHandler;
import t3.utils.PlatformUtil;
import app.utils.document.ArrayNode;
import app.utils.document.ContainerNode;
import app.utils.document.DocumentModel;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.utils.gui.SearchBar;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;
import t3.utils.text.TextRenderer;

/**
 * Acts as the document view, the key-order target and the search bar's target at once, so hosts
 * and the search bar drive it through those interfaces.
 */
public class DocumentTreeView extends Composite implements DocumentView, KeyOrderSupport, t3.utils.gui.SearchTarget {
    /** Caches tree view state per view mode and document **/
    private static final DocumentTreeSettings viewStateCache = new DocumentTreeSettings();

    /** The tree view settings and state for the current document */
    private DocumentTreeState treeState;

    /** The key order set explicitly on this view */
    private SortOrder keyOrder;

    /**
     * Captured from the global sort order at construction and used only as the last fallback in
     * getKeyOrder.
     */
    private final SortOrder defaultKeyOrder;

    /**
     * Kept in a field so removeKeyboardListeners can detach exactly the shortcut listener while
     * the search bar's own key listener stays attached.
     */
    private final KeyListener keyListener;

    /**
     * Kept for removeKeyboardListeners, like keyListener.
     */
    private final TraverseListener traverseListener;

    /**
     * The virtual and lightweightRows flags pick one of four tree factories; editable decides
     * whether the key and value columns get editing support.
     */
    public DocumentTreeView(Composite parent, ViewMode viewMode, final TreeViewHost host, t3.utils.NodeVisitor labelSource, boolean editable, boolean lightweightRows, boolean virtual) {
        super(parent, SWT.NONE);
        this.viewMode = viewMode;
        defaultKeyOrder = SortOrder.getGlobal();
        this.host = host;
        this.labelSource = labelSource;
        setLayout(GridLayoutBuilder.create().margins(0, 0).build());

        // Created before the tree host, so the composite's grid layout places the search bar above
        // the tree; the view passes itself as the bar's search target.
        searchBar = new SearchBar(this, SWT.NONE, this);
        searchBar.setMargins(5, 5, 5, 5);

        t3.utils.preferences.store.AppPreferences appPrefs = t3.utils.preferences.store.AppPreferences.getInstance();

        // Read once here; updateLabelProviders hands these values to the key and value label
        // providers, and the setters take effect only after refresh.
        showKeys = appPrefs.isShowKeys();
        showValues = appPrefs.getDisplaySettings().isShowValues();

        Composite treeHost = new Composite(this, SWT.NONE);
        treeHost.setLayout(GridLayoutBuilder.create().build());
        treeHost.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        // Virtual plus lightweight, virtual only, lightweight only, or standard: each combination
        // maps to its own control factory.
        if (virtual) {
            tree = lightweightRows ? (Tree) t3.utils.swt.ControlFactory.VIRTUAL_LIGHTWEIGHT.create(treeHost)
           : (Tree) t3.utils.swt.ControlFactory.VIRTUAL.create(treeHost);
        } else {
            tree = lightweightRows ? (Tree) t3.utils.swt.ControlFactory.LIGHTWEIGHT.create(treeHost)
            : (Tree) t3.utils.swt.ControlFactory.STANDARD.create(treeHost);
        }

        // Tree lines are hidden on Windows
        if(PlatformUtil.isWindows()){
            tree.setLinesVisible(false);
        }

        // Column order is key, value, type; the TreeViewerColumns built later wrap them in that
        // same order.
        TreeColumn keyTreeColumn = new TreeColumn(tree, SWT.NONE);
        keyTreeColumn.setText("Key");
        TreeColumn valueTreeColumn = new TreeColumn(tree, SWT.NONE);
        valueTreeColumn.setText("Value");
        TreeColumn typeTreeColumn = new TreeColumn(tree, SWT.NONE);
        typeTreeColumn.setText("Type");

        // Weights 20, 20 and 10 out of 50 give the key and value columns 40% of the width each and
        // the type column 20%. This layout replaces the grid layout set on treeHost above.
        TreeColumnLayout layout = new TreeColumnLayout();
        layout.setColumnData(keyTreeColumn, new ColumnWeightData(20));
        layout.setColumnData(valueTreeColumn, new ColumnWeightData(20));
        layout.setColumnData(typeTreeColumn, new ColumnWeightData(10));

        treeHost.setLayout(layout);

        // Each style starts from a fresh getFontData call rather than from the array already
        // styled in the block before.
        FontData[] fontData = tree.getFont().getFontData();
        for (FontData data : fontData) {
            data.setStyle(SWT.BOLD);
        }
        // createFont ties each font's disposal to this composite, so none needs to be freed by
        // hand.
        this.boldFont = createFont(fontData);

        fontData = tree.getFont().getFontData();
        for (FontData data : fontData) {
            data.setStyle(SWT.BOLD | SWT.ITALIC);
        }
        this.boldItalicFont = createFont(fontData);

        fontData = tree.getFont().getFontData();
        for (FontData data : fontData) {
            data.setStyle(SWT.ITALIC);
        }
        this.italicFont = createFont(fontData);
        // A second italic font is built from the same data; the key label provider receives both
        // italic fonts.
        this.italicFontCopy = createFont(fontData);

        // Reflective access to Widget.setInputState, kept for expanding all tree items on Windows
        if (PlatformUtil.isWindows()) {
            // The lookup runs only on Windows. On failure the field stays null and the error is
            // logged, so construction still completes.
            try {
                this.setInputStateMethod = Widget.class.getDeclaredMethod("setInputState", Event.class, int.class);
                this.setInputStateMethod.setAccessible(true);
            } catch (NoSuchMethodException | IllegalArgumentException nsme) {
                this.setInputStateMethod = null;
                Logger.error(nsme, "Failed to access setInputState on a Widget for future use when expanding all tree items on windows");
            }
        }

        // The viewer gets the view and the host as well as the tree.
        viewer = new ExpandableTreeViewer(this, tree, host);
        keyColumn = new TreeViewerColumn(viewer, keyTreeColumn);
        valueColumn = new TreeViewerColumn(viewer, valueTreeColumn);
        typeColumn = new TreeViewerColumn(viewer, typeTreeColumn);
        contentProvider = new DocumentTreeContentProvider();

        // Hash lookup lets the viewer find items from model elements, which update, refresh,
        // setExpandedState and setSelection by node all depend on; the nodes' equals and hashCode
        // must stay stable while shown.
        viewer.setUseHashlookup(true);

        // Content and label
        viewer.setContentProvider(contentProvider);

        // Enables the tooltips that the column label providers supply.
        ColumnViewerToolTipSupport.enableFor(viewer);
        // Must run after the three viewer columns exist, because it sets a provider on each of
        // them.
        updateLabelProviders();

        // DnD support
        int ops = DND.DROP_COPY | DND.DROP_MOVE;
        // Drags carry text; the supplier takes the selected nodes and swaps each DocumentRoot for
        // its toValue() result.
        Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };
        viewer.addDragSupport(ops, transfers, new NodeDragListener(this, () -> {
            return (List) getSelectedNodesAsValues().stream().map(n -> n instanceof DocumentRoot ? ((DocumentRoot)n).toValue() : n).collect(Collectors.toList());
        }, host));

        viewer.addDoubleClickListener(new DoubleClickHandler(this));
        // The menu starts empty; hosts fill it through addMenuListener.
        menu = new Menu(tree);
        tree.setMenu(menu);

        // No-op MeasureItem listener
        tree.addListener(SWT.MeasureItem, new Listener() {
            @Override
            public void handleEvent(Event event) {

            }
        });

        // On macOS and Linux only, an EraseItem handler is added, and a detected drag first moves
        // focus to the tree.
        if (PlatformUtil.isMac() || PlatformUtil.isLinux()) {
            tree.addListener(SWT.EraseItem, new EraseItemHandler(this));
            tree.addDragDetectListener(new DragDetectListener() {
                public void dragDetected(DragDetectEvent event) {
                    tree.setFocus();
                }
            });
        }

        viewer.addTreeListener(new TreeExpansionHandler(this));

        // Keyboard and traverse listening
        // The search bar gets the first chance to consume key and traverse events
        tree.addKeyListener(KeyListener.keyPressedAdapter(e -> {
            // Only events not yet cancelled reach the search bar; if the bar handles the key, doit
            // is cleared.
            if (e.doit) {
                e.doit = !searchBar.handleKeyPressed(e.keyCode, e.stateMask);
            }
        }));
        tree.addTraverseListener(e -> {
            if (e.doit) {
                e.doit = !searchBar.handleTraverse(e.keyCode, e.stateMask);
            }
        });

        // The shortcut table is built once, and each event gets a fresh context from
        // buildShortcutContext.
        shortcutTable = TreeShortcuts.create(host, this);
        keyListener = KeyListener.keyPressedAdapter(this::onKeyPressed);
        // Skips traversals the search bar already cancelled; a handled shortcut cancels the
        // traversal.
        traverseListener = e -> {
            if (e.doit && shortcutTable.handleTraverse(e.keyCode, e.stateMask, buildShortcutContext())) {
                e.doit = false;
            }
        };

        // Registered after the search bar listeners, so SWT calls these second.
        tree.addKeyListener(keyListener);
        tree.addTraverseListener(traverseListener);

        // SWT selection handling
        tree.addSelectionListener(new SelectionHandler(this, host));

        ColumnViewerEditorActivationStrategy edActivationStrat;
        // When editable, only the key and value columns get editing support, opened with F2; the
        // type column is never editable.
        if (editable) {
            keyColumn.setEditingSupport(new t3.utils.docsview.editing.KeyEditingSupport(this));
            valueColumn.setEditingSupport(new t3.utils.docsview.editing.ValueEditingSupport(this, labelSource));

            edActivationStrat = new t3.utils.gui.KeyEditorActivationStrategy(viewer, SWT.F2);
        } else {
            edActivationStrat = new ReadOnlyActivationStrategy(this, viewer);
        }

        TreeViewerEditor.create(viewer, null, edActivationStrat, 40);
    }

    public void addSelectionChangedListener(ISelectionChangedListener selectionChangedListener) {
        viewer.addSelectionChangedListener(selectionChangedListener);
    }

    /**
     * Records a one-level expansion in the tracker. It is written to the shared cache only once
     * setDocument has created treeState; before that it is kept in the tracker alone.
     */
    public void expandNode(DocumentNode node) {
        this.expansionState.markExpanded(node);
        if (this.treeState != null) {
            this.treeState.setExpandedPaths(this.expansionState.getExpandedPaths());
            this.viewStateCache.put(this.viewMode, this.document, this.treeState);
        }
    }

    /**
     * Like expandNode but with an explicit flag, so collapses and recursive expansions are
     * persisted the same way.
     */
    public void setNodeExpanded(DocumentNode node, boolean expanded) {
        this.expansionState.setExpanded(node, expanded);
        if (this.treeState != null) {
            this.treeState.setExpandedPaths(this.expansionState.getExpandedPaths());
            this.viewStateCache.put(this.viewMode, this.document, this.treeState);
        }
    }

    /**
     * Redraw is turned back on in finally, so an exception in the action cannot leave the tree
     * frozen.
     */
    final void runWithoutRedraw(Runnable action) {
        this.tree.setRedraw(false);
        try {
            action.run();
        } finally {
            this.tree.setRedraw(true);
        }
    }

    final void applySearchHighlight() {
        // Deferred with runAsync, so the highlight pass runs after the current event and reads the
        // tree items as they stand then.
        LayoutHelper.runAsync(this, (Runnable)() -> applySearchResults(true));
    }

    private Font createFont(FontData[] data) {
        final Font font = new Font(getDisplay(), data);
        // The font is disposed together with this composite.
        addDisposeListener(e -> font.dispose());
        return font;
    }

    public void refresh() {
        // Recreates the providers so changes made through setShowKeys and setShowValues take
        // effect, then refreshes labels as well as structure.
        updateLabelProviders();
        viewer.refresh(true);
    }

    private void updateLabelProviders() {
        // The show-keys and show-values flags are passed to the providers as their compositeIds
        // argument.
        keyColumn.setLabelProvider(createKeyLabelProvider(labelSource, getShowKeys()));
        valueColumn.setLabelProvider(createValueLabelProvider(labelSource, getShowValues()));
        typeColumn.setLabelProvider(createTypeLabelProvider(labelSource));
    }

    @Override
    public boolean isReadOnly() {
        return host.isReadOnly();
    }

    @Override
    public boolean isLocked() {
        return host.isLocked();
    }

    /**
     * Protected factory methods let subclasses supply other providers; the key provider gets the
     * italic, bold and second italic fonts.
     */
    protected CellLabelProvider createKeyLabelProvider(t3.utils.NodeVisitor labelSource, boolean compositeIds) {
        return new TreeLabelProvider(this.italicFont, this.boldFont, this.italicFontCopy, compositeIds, labelSource);
    }

    protected CellLabelProvider createValueLabelProvider(t3.utils.NodeVisitor labelSource, boolean compositeIds) {
        return new DelegatingStyledCellLabelProvider(new DocumentLabelProvider(compositeIds, labelSource));
    }

    protected CellLabelProvider createTypeLabelProvider(t3.utils.NodeVisitor labelSource) {
        return new DocumentColumnLabelProvider(labelSource);
    }

    public void onKeyPressed(KeyEvent e) {
        // A fresh context is built for each key press, so shortcut checks see the current
        // selection.
        handleShortcut(e, buildShortcutContext());
    }

    public boolean handleShortcut(KeyEvent e, ContextMenuInfo shortcutContext) {
        // Returns whether the shortcut table consumed the key; if it did, doit is cleared so SWT
        // drops the event.
        boolean wasShortcut = shortcutTable.handleKeyPressed(e.keyCode, e.stateMask, shortcutContext);
        if (wasShortcut) {
            e.doit = false;
        }
        return wasShortcut;
    }

    /**
     * Gets the context as would exist at a context menu event for the tree
     * @return a shortcut context
     */
    ContextMenuInfo buildShortcutContext() {
        final ContextMenuInfo context = new ContextMenuInfo(this);
        // A disposed tree yields the default context, with every flag left as the constructor sets
        // it.
        if (tree.isDisposed()) {
            return context;
        }
        TreeItem[] selectedItems = tree.getSelection();
        if (selectedItems == null) {
            return context;
        }
        context.setHasItems(tree.getItemCount() > 0);

        context.setFromTree(true);

        // No selection also takes the single-selection branch: getSelectedNode then returns null,
        // so only singleSelection and the container flags can be set.
        if(selectedItems.length > 1){
            setMultiSelectFlags(context);
        } else {
            final DocumentNode selectedNode = getSelectedNode();

            context.setSingleSelection(true);

            if (selectedNode != null) {
                setSingleSelectFlags(context);
            }
            // The array or field flag is set only when the tree has items at all.
            if (tree.getItemCount() > 0) {
                if(selectedNode instanceof ArrayNode){
                    context.setArraySelected(true);
                }else if(selectedNode != null){
                    context.setFieldSelected(true);
                }
            }
            if(selectedNode != null) {
                final DocumentNode parent = selectedNode.getParent();
                context.setObjectIdSelected(selectedNode.getFieldType() == FieldType.OBJECT_ID);
                // A DocumentRoot that has a parent is removable. Any other node whose name equals
                // the label source's id field name returns early: it keeps the copy and view flags
                // but never gets removable, renamable, array-element, reference, binary or
                // container flags.
                if (selectedNode instanceof DocumentRoot && parent != null) {
                    context.setRemovable(true);
                } else {
                    if (selectedNode.getName().equals(labelSource.getIdFieldName())) {
                        return context;
                    }
                }
                // An array element is flagged only when its parent really is an ArrayNode. Array
                // elements are never renamable, and are removable here only by the root rule
                // above.
                if(selectedNode.isArrayElement()){
                    if ((parent != null) && parent instanceof ArrayNode) {
                        context.setArrayElementSelected(true);
                    }
                } else{
                    if(parent != null) {
                        context.setRemovable(true);
                        context.setRenamable(true);
                    }
                }
                context.setNonRootSelected(!(selectedNode instanceof DocumentRoot));
                // Both OBJECT_ID and DBREF count as references.
                context.setReferenceSelected(selectedNode.getFieldType() == FieldType.OBJECT_ID || selectedNode.getFieldType() == FieldType.DBREF);
                context.setBinarySelected(selectedNode.getFieldType() == FieldType.BINARY);
            }
        }

        // Stops once all three container flags are set. For example, with an expanded container
        // and a collapsed one selected, the second item sets canExpand, and any further items are
        // skipped.
        for (TreeItem item: selectedItems) {
            if (context.hasContainer() && context.canCollapse() &&
                context.canExpand()) {
                break;
            }
            if (item.getData() instanceof ContainerNode) {
                context.setHasContainer(true);
                if (item.getExpanded()) {
                    context.setCanCollapse(true);
                } else {
                    context.setCanExpand(true);
                }
            }
        }

        return context;
    }

    /**
     * A multi-selection enables only the document-level copy and delete actions.
     */
    private static void setMultiSelectFlags(ContextMenuInfo context) {
        context.setMultipleSelection(true);
        context.setCanCopyDocuments(true);
        context.setCanDeleteDocuments(true);
    }

    /**
     * Applied only when one DocumentNode is selected.
     */
    private static void setSingleSelectFlags(ContextMenuInfo context){
        context.setCanCopyValue(true);
        context.setCanCopyField(true);
        context.setCanCopyPath(true);
        context.setCanCopyKey(true);
        context.setCanViewValue(true);
        context.setCanEditValue(true);
    }

    /**
     * Expands the first selected node in the tree if the first selected node is already expanded then
     * its first child is selected instead
     * Multiple selected trees will all be expanded
     * @param recursive if true then the full node will be expanded otherwise, just to 1 level
     */
    public void expandSelection(final boolean recursive){
        runWithoutRedraw(() -> {
            TreeItem[] selection = tree.getSelection();
            // For example, a single expanded item with three children moves the selection to its
            // first child; a collapsed item, or several items, are expanded instead.
            boolean expandChild = (selection.length == 1) && selection[0].getExpanded() && (selection[0].getItemCount() > 0);
            if (expandChild) {
                TreeItem child = selection[0].getItem(0);
                if (child != null) {
                    // The viewer selection is cleared before the SWT selection is set, so the
                    // viewer does not keep the old element selected.
                    viewer.setSelection(StructuredSelection.EMPTY);
                    tree.setSelection(child);
                }
            } else {
                for (TreeItem item : tree.getSelection()) {
                    // A recursive expansion opens every level and is persisted as expanded; a
                    // one-level expansion goes through expandNode.
                    viewer.expandToLevel(item.getData(), recursive ? TreeViewer.ALL_LEVELS : 1);
                    if (recursive) {
                        setNodeExpanded((DocumentNode)item.getData(), true);
                    } else {
                        expandNode((DocumentNode)item.getData());
                    }
                }

                // Newly created rows need search marks, so highlighting is reapplied when a search
                // is active.
                if (this.searchBar.isActive()) {
                    applySearchHighlight();
                }
            }
        });
    }

    /**
     * Collapses the first selected node in the tree if the first selected node is already collapsed then
     * its parent is selected instead
     * Multiple selected trees will all be collapsed
     * @param recursive if true then the full node will be collapsed otherwise, just to 1 level
     */
    public void collapseSelection(final boolean recursive){
        runWithoutRedraw(() -> {
            TreeItem[] selection = tree.getSelection();
            // A single item that is already collapsed moves the selection to its parent. For a
            // top-level item there is no parent, so the selection is left empty.
            boolean collapseNode = (selection.length == 1) && !selection[0].getExpanded();
            if (collapseNode) {
                viewer.setSelection(StructuredSelection.EMPTY);
                TreeItem parent = selection[0].getParentItem();
                if (parent != null) {
                    tree.setSelection(parent);
                }
            } else {
                for (TreeItem item : selection) {
                    // Disposed items are skipped, since collapsing an ancestor earlier in the loop
                    // can dispose the items under it.
                    if (!item.isDisposed()) {
                        viewer.collapseToLevel(item.getData(), recursive ? TreeViewer.ALL_LEVELS : 1);
                        setNodeExpanded((DocumentNode)item.getData(), false);
                    }
                }
            }
            if (this.searchBar.isActive()) {
                applySearchHighlight();
            }
        });
    }

    /**
     * Selects the first root item in the tree (if it exists)
     */
    public void selectFirst() {
        // Empty trees give null through the default value, so nothing is selected.
        TreeItem firstItem = Iterables.getFirst(Arrays.asList(tree.getItems()), null);
        if (firstItem == null) {
            return;
        }
        selectNode((DocumentNode)firstItem.getData());
    }

    /**
     * Selects the last root item in the tree (if it exists)
     */
    public void selectLast() {
        // Picks the last top-level item, not the last visible row.
        TreeItem lastItem = Iterables.getLast(Arrays.asList(tree.getItems()), null);
        if (lastItem == null) {
            return;
        }
        selectNode((DocumentNode)lastItem.getData());
    }

    /**
     * @return the swt tree
     */
    public Tree getTree(){
        return tree;
    }

    /**
     *
     * @return the jface Tree viewer
     */
    public TreeViewer getViewer(){
        return viewer;
    }

    public void addTreeFocusListener(FocusListener listener) {
        tree.addFocusListener(listener);
    }

    public Menu getContextMenu(){
        return menu;
    }

    public void addMenuListener(MenuListener menuListener) {
        menu.addMenuListener(menuListener);
    }

    public void removeMenuListener(MenuListener menuListener) {
        menu.removeMenuListener(menuListener);
    }

    @Override
    public void setKeyOrder(SortOrder keyOrder) {
        this.keyOrder = keyOrder;
    }

    @Override
    public void applyKeyOrder(SortOrder order) {
        // Only null, Natural and Alphabetical are accepted. Null clears the stored order, so
        // getKeyOrder falls back to the explicit or the default order.
        if ((order != null) && (order != SortOrder.Natural) && (order != SortOrder.Alphabetical)) {
            throw new IllegalStateException("Key order " + order + " can't be applied to tree view");
        }
        // Does nothing before setDocument has created treeState.
        if(treeState != null) {
            treeState.setKeyOrder(order);
            viewStateCache.put(this.viewMode, document, treeState);
            applyKeyOrderToTree(getKeyOrder());
        }
    }

    private void applyKeyOrderToTree(SortOrder order){
        // Any order other than Alphabetical keeps the model's natural order.
        boolean sortNodes = order == SortOrder.Alphabetical;

        contentProvider.setSortAlphabetically(sortNodes);
        // The input is cleared and set again so the viewer rebuilds every item with the new
        // sorting. A standalone document is wrapped in a one-element list so the document itself
        // shows as a root item.
        viewer.setInput(null);
        viewer.setInput(document.isStandalone() ? List.of(document) : document);
    }

    /**
     * Gets the user selected key order or the defaultKeyOrder order if they haven't explicitly
     * selected another one.
     *
     * @return the user populated sort order if one is present otherwise the default
     * sort order is returned.
     */
    @Override
    public SortOrder getKeyOrder() {
        // The order is chosen by precedence: the state's order, then the order set on the view,
        // then the global default. For example, with no state order and keyOrder set to
        // Alphabetical, Alphabetical is returned.
        if(treeState != null && treeState.getKeyOrder() != null){
            return treeState.getKeyOrder();
        }
        if (keyOrder != null) {
            return keyOrder;
        }
        return defaultKeyOrder;
    }

    @Override
    public boolean isDefaultKeyOrder() {
        // Looks only at the per-document state; an order set through setKeyOrder still counts as
        // default here.
        if(treeState != null && treeState.getKeyOrder() != null){
            return false;
        }
        return true;
    }


    /**
     * Sets a filter on the tree content provider
     *
     * @param filter
     *          a filter to be put in place
     */
    public void setFilter(Predicate filter) {
        // The filter is passed to the content provider and applies from the next time it supplies
        // children.
        contentProvider.setFilter(filter);
    }

    @Override
    public void setDocument(DocumentModel document) {
        // A new state is built on the first call, or when the new document's source differs by
        // identity from the current one; the same source keeps the existing state, its key order
        // and its expansion.
        if (treeState == null || (this.document != null && this.document.getSource() != document.getSource())) {
            treeState = createViewState(document);
        }

        this.document = document;
        // This already sets the viewer input; the branch below sets it again in the same form.
        this.applyKeyOrderToTree(getKeyOrder());
        if(document.isStandalone()){
            List documentList = new ArrayList();
            documentList.add(document);
            viewer.setInput(documentList);
        }else {
            viewer.setInput(document);
        }

        // A preference can open the first document right after loading, provided the model is not
        // empty.
        if (t3.utils.prefs.TreePreferences.getInstance().isExpandFirstDocument() && !document.isEmpty()) {
            viewer.setExpandedState(document.getFirstDocument(), true);
        }

        // Old marks are cleared while the old results are still known; only then are the results
        // dropped.
        this.applySearchResults(false);
        this.searchResults = null;
        if (this.searchBar.isSearchVisible()) {
            // A visible search bar is shown again and its match count is refreshed for the new
            // content.
            this.searchBar.show(true, false);
            this.updateSearchBar();
        }

        if (this.treeState != null) {
            // The saved expanded paths are loaded into the tracker and replayed onto the viewer
            // with redraw off.
            this.expansionState.setExpandedPaths(this.treeState.getExpandedPaths());
            this.runWithoutRedraw(() -> {
                this.expansionState.restore(this.viewer, document);
            });
        }
    }

    public void updateNode(DocumentNode node) {
        // Updates the labels only; refreshNode below also rebuilds children.
        viewer.update(node, null);
        this.updateSearchBar();
    }

    public void refreshNode(DocumentNode node) {
        viewer.refresh(node, true);
        this.updateSearchBar();
    }

    public void refreshDocumentNode(DocumentRoot node) {
        // The whole document is refreshed, and then the given root, if there is one, is selected
        // and revealed.
        viewer.refresh(document, true);
        if (node != null) {
            StructuredSelection selection = new StructuredSelection(node);
            viewer.setSelection(selection, true);
        }
        this.updateSearchBar();
    }

    public void selectRoot() {
        // Selects every top-level document, then the host reveals the selection.
        StructuredSelection selection = new StructuredSelection(document.getDocuments());
        viewer.setSelection(selection, true);
        host.revealSelection();
    }

    public void selectNode(DocumentNode node) {
        StructuredSelection selection = new StructuredSelection(node);
        viewer.setSelection(selection, true);
        host.revealSelection();
    }

    /**
     * A null path selects the root. Otherwise the path is replayed by child names from the root,
     * stopping at the first missing name. For example, for the names a, b, c where c no longer
     * exists, the selection is root → a → b.
     */
    public void selectPath(DocumentNode root, List absoluteNodePath) {
        if (absoluteNodePath == null) {
            selectNode(root);
        } else {
            List segments = new ArrayList();
            DocumentNode current = root;
            segments.add(current);
            for (DocumentNode next : (List<DocumentNode>) absoluteNodePath) {
                current = current.getChild(next.getName());
                if (current == null) {
                    break;
                }
                segments.add(current);
            }
            viewer.setSelection(new TreeSelection(new TreePath(segments.toArray())), true);
        }
    }

    /**
     * Carries the selection from a root to its replacement by matching child names, collapses the
     * old root, refreshes, and then expands the mapped path; when the selection lay outside the
     * old root, the new root is expanded instead.
     */
    public void replaceSelectedPath(DocumentRoot old, DocumentRoot document) {
        TreePath oldPath = null;

        DocumentNode node = getSelectedNode();
        if (node != null) {
            if (node.getDocumentRoot() == old) {
                List path = node.getPathNodes();

                DocumentNode current = document;
                List segments = new ArrayList();
                segments.add(current);
                for (DocumentNode next : (List<DocumentNode>) path) {
                    current = current.getChild(next.getName());
                    if (current == null) {
                        break;
                    }
                    segments.add(current);
                }
                oldPath = new TreePath(segments.toArray());
            }
        }

        viewer.setExpandedState(old, false);
        refreshDocumentNode(document);
        if (oldPath != null) {
            TreeSelection newSelection = new TreeSelection(oldPath);
            viewer.setSelection(newSelection, true);
            viewer.setExpandedState(oldPath, true);
        } else {
            viewer.setExpandedState(document, true);
        }
    }

    public DocumentNode getSelectedNode() {
        // Only the first selected item counts, and an item whose data is not a DocumentNode gives
        // null.
        TreeItem[] selection = tree.getSelection();
        if (selection == null || selection.length < 1) {
            return null;
        }
        if (!(selection[0].getData() instanceof DocumentNode)) {
            return null;
        }
        return (DocumentNode) selection[0].getData();
    }

    public List getSelectedDocuments() {
        // The LinkedHashSet removes repeats while keeping the order roots are first seen. For
        // example, selecting two fields of document A and one of B yields [A, B].
        LinkedHashSet documentSelection = new LinkedHashSet();
        ArrayList<DocumentRoot> docList = new ArrayList<DocumentRoot>();
        TreeItem[] selection = tree.getSelection();

        /* All documents with selected children nodes
           should be included */
        if (selection == null) {
            return docList;
        }

        for (int i = 0; i < selection.length; i++) {
            if (selection[i].getData() instanceof DocumentNode) {
                DocumentRoot root = ((DocumentNode) selection[i].getData()).getDocumentRoot();
                if (root != null) {
                    if (!documentSelection.contains(root)) {
                        documentSelection.add(root);
                    }
                }
            }
        }
        for (DocumentRoot root : (LinkedHashSet<DocumentRoot>) documentSelection) {
            docList.add(root);
        }

        return docList;
    }

    public List getSelectedNodes() {
        ArrayList<DocumentNode> list = new ArrayList<DocumentNode>();
        TreeItem[] selection = tree.getSelection();

        if (selection == null) {
            return list;
        }

        // Items whose data is not a DocumentNode are skipped, so the list can be shorter than the
        // selection count.
        for (int i = 0; i < selection.length; i++) {
            if (selection[i].getData() instanceof DocumentNode) {
                list.add((DocumentNode) selection[i].getData());
            }
        }

        return list;
    }

    /**
     * @return the number of selected nodes
     */
    public int getSelectionCount() {
        return tree.getSelectionCount();
    }

    /**
     * Returns if the tree is useable. The tree may be disposed or being disposed
     * and should not be updated.
     *
     * @return if the tree can be updated
     */
    public boolean isUsable() {
        // Checks both the composite and the tree, since either can be disposing while the other is
        // not.
        return !LayoutHelper.isDisposing(this) && !LayoutHelper.isDisposing(tree);
    }

    public void editNodeValue(DocumentNode node, FieldType type, Object data, EditHandler editHandler) {
        this.host.editNodeValue(node, type, data, editHandler);
    }

    public void renameNode(DocumentNode node, String toName) {
        this.host.renameNode(node, toName);
    }

    public DocumentModel getDocument(){
        return document;
    }
    public TreeViewerColumn getKeyColumn() {
        return keyColumn;
    }
    public TreeViewerColumn getValueColumn(){
        return valueColumn;
    }
    public TreeViewerColumn getTypeColumn() {
        return typeColumn;
    }

    public void removeKeyboardListeners() {
        // Only the shortcut listeners are removed; the search bar's key and traverse listeners
        // stay attached.
        this.getTree().removeKeyListener(this.keyListener);
        this.getTree().removeTraverseListener(this.traverseListener);
    }

    /**
     * Set and read only through setViewEnabled and isViewEnabled.
     */
    boolean enabled = true;

    public boolean isViewEnabled() {
        return enabled;
    }

    public void setViewEnabled(boolean b) {
        enabled = b;
    }

    public List getSelectedNodesAsValues() {
        return getSelectedNodes();
    }

    /**
     * Refresh the document panel
     */
    public void refreshDocument() {
        // Runs setDocument with the same document. The state is kept because the source is
        // unchanged, expansion is restored, and search results are cleared.
        setDocument(document);
    }

    /**
     * Enables or disables drag detection on the document tree.
     */
    public void setDragDetectEnabled(boolean enabled) {
        tree.setDragDetect(enabled);
    }

    /**
     * Null unless the Windows lookup in the constructor succeeded.
     */
    java.lang.reflect.Method setInputStateMethod = null;

    public void applySearchResults(boolean update) {
        if (this.searchResults == null) {
            return;
        }

        // The set of nodes that currently have a tree item decides which nodes may carry marks.
        final Set visibleNodes = t3.utils.TreeItemUtil.flatten(this.tree.getItems()).stream()
                .map(Widget::getData)
                .filter(DocumentNode.class::isInstance)
                .map(DocumentNode.class::cast)
                .collect(Collectors.toSet());

        final List affectedNodes = new ArrayList(this.searchResults.size());

        final String filter = searchBar.getSearchText();
        // Despite its name, this holds the case-sensitivity setting that is copied onto each node.
        final boolean locked = searchBar.isCaseSensitive();
        this.runWithoutRedraw(() -> {
            for (DocumentNode match : (List<DocumentNode>) this.searchResults) {
                // Each match walks up to the root. Nodes without a tree item are cleared. The
                // first node on the path that has an item gets the mark, and higher ancestors get
                // the search text without the mark. For example, if match c under a → b is hidden
                // because b is collapsed, c is cleared, b is marked, and a gets text only.
                boolean mark = update;
                DocumentNode node = match;
                while (node != null) {
                    boolean initiallyMarked = node.isSearchMarked();
                    String initialSearchText = node.getSearchText();

                    if (!visibleNodes.contains(node)) {
                        node.setSearchMarked(false);
                        node.setSearchCaseSensitive(false);
                        node.setSearchText("");
                    } else {
                        node.setSearchMarked(mark);
                        node.setSearchCaseSensitive(locked);
                        node.setSearchText(filter);

                        mark = false;

                        boolean nowMarked = node.isSearchMarked();
                        String searchText = node.getSearchText();
                        // Only nodes whose mark or search text actually changed are collected, so
                        // the viewer updates as few rows as possible.
                        if (initiallyMarked != nowMarked || !initialSearchText.equals(searchText)) {
                            affectedNodes.add(node);
                        }
                    }

                    node = node.getParent();
                }
            }
            if (affectedNodes.isEmpty()) {
                return;
            }

            // All changed labels are updated in one batch inside the redraw-free block.
            this.viewer.update(affectedNodes.toArray(new DocumentNode[0]), null);
        });
    }

    private boolean showKeys;

    private boolean showValues;

    public boolean getShowKeys() {
        return showKeys;
    }

    public boolean getShowValues() {
        return showValues;
    }

    public void setShowKeys(boolean b) {
        showKeys = b;
    }

    public void setShowValues(boolean showValues) {
        this.showValues = showValues;
    }

    @Override
    public void showSearch(boolean forward, boolean locked) {

        // Without the tree-search feature, the search bar is never shown.
        if (!t3.utils.AppInfo.hasFeature(t3.utils.AppFeature.TREE_VIEW_SEARCH)) {
            return;
        }
        this.searchBar.show(forward, locked);
        searchBar.focusSearch();
    }

    @Override
    public int search(String text, boolean caseSensitive, boolean wholeWord) {
        // A case-insensitive search lowercases the text and passes the flag on to node.matches.
        final String filter = caseSensitive ? text : text.toLowerCase();
        final List roots = this.getDocument().getDocuments();
        final List results = new ArrayList();
        for (Object o : roots) {
            final DocumentRoot root = (DocumentRoot) o;
            for (DocumentNode node : root.getAllNodes()) {
                if (node.matches(filter, caseSensitive)) {
                    results.add(node);
                }
            }
        }
        // Old marks are cleared before the results are replaced, then the new matches are marked;
        // the return value is the match count.
        this.applySearchResults(false);
        this.searchResults = results;
        this.applySearchResults(true);
        return this.searchResults.size();
    }

    @Override
    public void updateSearchBar() {
        // The match count is refreshed later and only while the bar is active.
        LayoutHelper.runAsync(this.searchBar, (Runnable) () -> {
            if (this.searchBar.isActive()) {
                this.searchBar.refreshMatches();
            }
        });
    }

    @Override
    public boolean selectSearchResult(int index) {
        // A stale result list means no selection is made, and false is returned.
        if (isSearchStale()) {
            return false;
        }
        selectNode((DocumentNode) this.searchResults.get(index));
        return true;
    }

    private DocumentTreeState createViewState(DocumentModel document) {
        // Reuses the cached state for this view mode and document, or starts a new one; an order
        // set explicitly on the view overrides the cached order.
        DocumentTreeState state = (DocumentTreeState) this.viewStateCache.get(this.viewMode, document);

        if (state == null) {
            state = new DocumentTreeState();
        }

        if (this.keyOrder != null) {
            state.setKeyOrder(this.keyOrder);
        }

        return state;
    }

    /**
     * Results are stale when there are none, or when any stored node no longer matches the bar's
     * current text and case setting.
     */
    private boolean isSearchStale() {
        if (this.searchResults == null) {
            return true;
        }

        for (DocumentNode searchResult : (List<DocumentNode>) this.searchResults) {
            if (!searchResult.matches(this.searchBar.getSearchText(), this.searchBar.isCaseSensitive())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void clearSelection() {
        this.viewer.setSelection(StructuredSelection.EMPTY);
    }

    @Override
    public boolean isTreeDisposed() {
        // Always reports false; isTreeDisposedState checks the composite and the tree.
        return false;
    }

    @Override
    public void nextSearchMatch() {
        this.searchBar.next();
    }

    @Override
    public void previousSearchMatch() {
        this.searchBar.previous();
    }

    @Override
    public boolean isSearchActive() {
        return this.searchBar.isActive();
    }

    @Override
    public String getSelectedAsText() {
        // Renders the first selected node as text. No selection, null data, a placeholder node or
        // data of another type all give an empty string.
        try {
            TreeItem[] selection = this.tree.getSelection();
            if (selection == null || selection.length < 1) {
                return "";
            }
            DocumentNode node = (DocumentNode) selection[0].getData();
            if (node == null || node.isPlaceholder()) {
                return "";
            }
            return new TextRenderer().render(node);
        } catch (ClassCastException x) {
            return "";
        }
    }

    @Override
    public void addSearchMenuItems(Menu contextMenu) {
        if (t3.utils.AppInfo.hasFeature(t3.utils.AppFeature.TREE_VIEW_SEARCH)) {
            this.searchBar.addMenuItems(contextMenu);
        }
    }

    @Override
    public void setHighlightingEnabled(boolean enabled) {
        // Sets or clears marks on the current results, then refreshes every label.
        applySearchResults(enabled);
        viewer.refresh(true);
    }

    @Override
    public boolean isTreeDisposedState() {
        return this.isDisposed() || this.viewer.getTree().isDisposed();
    }

    @Override
    public void refreshAfterSearch(boolean force) {
        // Same two steps as setHighlightingEnabled, with the mark taken from force.
        applySearchResults(force);
        viewer.refresh(true);
    }

    @Override
    public boolean isSearchVisibleState() {
        return this.searchBar.isSearchVisible();
    }

    public EditHandler getProvider() {
        return this.host.getEditHandler();
    }

    private final t3.utils.shortcuts.ShortcutTable shortcutTable;
    protected final TreeViewHost host;
    protected t3.utils.NodeVisitor labelSource;
    protected Tree tree;
    protected TreeViewer viewer;
    protected TreeViewerColumn keyColumn;
    protected TreeViewerColumn valueColumn;
    protected TreeViewerColumn typeColumn;
    protected DocumentTreeContentProvider contentProvider;
    protected Menu menu;
    protected DocumentModel document = null;
    private final Font italicFont;
    private final Font boldFont;
    private final Font boldItalicFont;
    private final Font italicFontCopy;
    /**
     * Mirrors expansion for the current document; expandNode and setNodeExpanded copy its paths
     * into treeState, and setDocument copies them back.
     */
    private final ExpansionTracker expansionState = new ExpansionTracker();

    /**
     * Null when no search has run since the last setDocument; otherwise holds the nodes found by
     * search.
     */
    private List searchResults;
    public SearchBar searchBar;
    private final ViewMode viewMode;

}
