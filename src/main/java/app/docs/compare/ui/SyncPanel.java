/*
 * Keeps one page of document pairs in sourceNodes and targetNodes, with the source and target
 * roots of each pair added together, and shows them through the subclass's refresh. setConnections
 * and setConfig come first; showItems then builds a DocPairRetriever over the pairs of the chosen
 * state, and setPage loads a range on the background pool. The loaded range comes back to showPage
 * on the UI thread, which fills the node lists, restores the saved selection and updates the
 * labels and sync buttons. add writes the selected nodes to the other side's collection and then
 * reloads the page. Listener classes in the package read and set fields such as activePane and
 * call methods such as syncTrees and collectSelection.
 */
package app.docs.compare.ui;

import static com.mongodb.client.model.Filters.eq;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Updates;

import app.compare.CompareMode;
import app.compare.ComparisonConfigData;
import app.compare.DocPairRetriever;
import app.compare.FieldMatchList;
import app.sync.CollectionSync;
import app.utils.concurrent.BackgroundExecutors;
import app.utils.docsview.ViewMode;
import app.utils.document.DiffState;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.core.nodes.NodeKinds;
import t3.data.docs.model.ComparisonPair;
import t3.utils.TreeItemLookup;
import t3.utils.IdValidator;
import t3.utils.NodeVisitor;
import t3.utils.bson.DocumentConverter;
import t3.utils.compare.ComparisonSide;
import t3.utils.connman.ClientWrapper;
import t3.utils.connman.Connection;
import t3.utils.format.FormatterFactory;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Two document trees side by side, source left and target right, with lines on a canvas between
 * matched documents. It shows a page of comparison pairs, loaded and compared in the background,
 * mirrors the selection to the counterparts and syncs selected documents or fields either way.
 * Subclasses add the areas above and below the trees.
 */
abstract class SyncPanel extends Composite {
  /** Whether a replaced document keeps its own _id: the choice of the last sync dialog. */
  static boolean retainIdPreference = false;
  /** The pairs the source combo offers, by their state; null shows them all. */
  static final DiffState[] SHOWN = { null, DiffState.DIFFERING, DiffState.SOURCE_ONLY, DiffState.TARGET_ONLY };

  /**
   * Read by showItems and add, so setConfig has to run before either of them.
   */
  protected ComparisonConfigData config;
  final ProjectionDocsView sourcePane;
  final ProjectionDocsView targetPane;
  /**
   * The same object as sourcePane, set in the constructor; the same holds for targetPanel and
   * targetPane.
   */
  final ProjectionDocsView sourcePanel;
  final ProjectionDocsView targetPanel;
  /** The pane last selected in, and the one before it. */
  ProjectionDocsView activePane;
  ProjectionDocsView previousPanel;
  /** The pane in which a target selection selects the counterparts. */
  final ProjectionDocsView primaryPanel;
  final Canvas canvas;
  protected CLabel topLabel;
  protected CLabel bottomLabel;
  protected Button forwardButton;
  protected Button backButton;
  Combo sourceCombo;
  DiffState currentSource;
  DiffState previousSource;
  protected final Vector<DocumentRoot> sourceNodes = new Vector<>();
  protected final Vector<DocumentRoot> targetNodes = new Vector<>();
  /**
   * The start and length of the loaded page; refresh reloads with both.
   */
  int pageOffset;
  int pageSize = 20;
  /** Document name and path of each node selected in the active pane when a tree lost the focus. */
  List<String> savedSelection = List.of();
  /**
   * Node kinds drawn with arrows or plain lines by the painters; resetDefaults puts back these
   * initial sets.
   */
  final Set<NodeKinds> arrowKinds = EnumSet.of(NodeKinds.ONE_SIDED);
  final Set<NodeKinds> lineKinds = EnumSet.of(NodeKinds.PLACEHOLDER);
  boolean dashed;
  /**
   * True from setPage until showPage runs; canSync reports false meanwhile, so no write starts
   * against a page being replaced.
   */
  boolean loading;
  private Connection sourceConnection;
  private Connection targetConnection;
  /**
   * The unfiltered pairs, kept so that picking another state in the combo can filter again from
   * all of them.
   */
  private List<ComparisonPair> pairs = List.of();
  private DocPairRetriever retriever;
  private ToolItem deselectItem;
  private MenuItem retainIdItem;
  private MenuItem dashedItem;
  /**
   * Set while syncTrees moves the second tree, so a nested call returns at once instead of
   * scrolling back.
   */
  private boolean scrolling;

  /**
   * @param paged       adds the previous and next page items
   * @param closeButton adds a button that closes the window
   */
  SyncPanel(Composite parent, ViewMode viewMode, boolean paged, boolean closeButton) {
    super(parent, SWT.NONE);
    // The colours are set up once per process; lineColour relies on getSyncColour being set.
    if (DiffState.differingColour == null) {
      DiffState.initColours();
    }
    // Three columns hold source pane, canvas and target pane in creation order, so the top area
    // and toolbar are created first and span all three.
    setLayout(GridLayoutBuilder.create().columns(3).margins(0, 0).build());
    createTopArea(this);
    createToolBar(paged);
    NodeVisitor labels = FormatterFactory.createDefault();
    sourcePane = sourcePanel = createPane(viewMode, labels);
    canvas = new Canvas(this, SWT.DOUBLE_BUFFERED);
    // The canvas stays 40 pixels wide and stretches only vertically, leaving the spare width to
    // the panes.
    canvas.setLayoutData(GridDataBuilder.create().grab(false, true).hint(40, SWT.DEFAULT).build());
    targetPane = targetPanel = createPane(viewMode, labels);
    activePane = previousPanel = primaryPanel = sourcePane;
    createBottomArea(this);
    if (closeButton) {
      Button close = new Button(this, SWT.PUSH);
      close.setText("Close");
      close.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).span(3, 1).build());
      close.addSelectionListener(new PanelOkAdapter(this));
    }
    canvas.addPaintListener(new PanelSyncLinePainter(this));
    canvas.addPaintListener(new ViewSyncLinePainter(this));

    Tree source = sourcePane.getView().getTree();
    Tree target = targetPane.getView().getTree();
    source.addSelectionListener(new SourceTreeSelectionAdapter(this));
    target.addSelectionListener(new TreeItemSelectionListener(this));
    target.addSelectionListener(new TargetTreeSelectionListener(this));
    sourcePane.getTreeViewer().addSelectionChangedListener(new SelectionEnabledListener(this, selected -> {
      forwardButton.setEnabled(selected && canSync());
      backButton.setEnabled(false);
    }));
    // A method reference binds deselectItem when it is evaluated, so createToolBar must have set
    // it before this line.
    sourcePane.getTreeViewer().addSelectionChangedListener(new SelectionCountListener(this, deselectItem::setEnabled));
    targetPane.getTreeViewer().addSelectionChangedListener(new SelectionCountListener(this, deselectItem::setEnabled));
    source.addKeyListener(new ActivePaneKeyListener(this));
    target.addKeyListener(new TargetPaneKeyListener(this));
    source.getVerticalBar().addSelectionListener(new TreeSyncSelectionListener(this, source, target));
    target.getVerticalBar().addSelectionListener(new ReverseTreeSyncListener(this, target, source));
    // The redraw is posted instead of run now, so the canvas repaints once the tree has finished
    // expanding or collapsing; the panel may be disposed before the runnable runs.
    Listener redraw = e -> getDisplay().asyncExec(() -> {
      if (!canvas.isDisposed()) {
        canvas.redraw();
      }
    });
    for (Tree tree : List.of(source, target)) {
      tree.addFocusListener(new FocusLostListener(this));
      tree.addListener(SWT.EraseItem, new SelectionPaintListener(this));
      tree.addListener(SWT.Expand, redraw);
      tree.addListener(SWT.Collapse, redraw);
    }
  }

  protected abstract void createTopArea(Composite parent);

  protected abstract void createBottomArea(Composite parent);

  /** Shows sourceNodes and targetNodes in the panes. */
  protected abstract void refresh(int focusPane);

  private ProjectionDocsView createPane(ViewMode viewMode, NodeVisitor labels) {
    ProjectionDocsView pane = new ProjectionDocsView(this, viewMode, null, labels);
    pane.setLayoutData(GridDataBuilder.createFill().hint(200, 200).build());
    // Empty lists until setConfig gives the panes the configured fields.
    pane.setSpecificField(new FieldMatchList());
    pane.setIgnoredField(new FieldMatchList());
    pane.createTreeView(pane, false, false, false);
    return pane;
  }

  private void createToolBar(boolean paged) {
    ToolBar bar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
    bar.setLayoutData(GridDataBuilder.create().grab(true, false).span(3, 1).build());
    if (paged) {
      toolItem(bar, "\u25c0 Previous", "Previous page").addSelectionListener(new PageBackListener(this));
      toolItem(bar, "Next \u25b6", "Next page").addSelectionListener(new PageForwardListener(this));
    }
    toolItem(bar, "Refresh", "Load and compare the documents again").addSelectionListener(new PanelRefreshAdapter(this));
    deselectItem = toolItem(bar, "Deselect", "Clear the selection of both trees");
    deselectItem.addSelectionListener(new ClearSelectionListener(this));
    // Enabled by the selection-count listeners once either tree has a selection.
    deselectItem.setEnabled(false);
    ToolItem options = new ToolItem(bar, SWT.DROP_DOWN);
    options.setText("Options");
    Menu menu = new Menu(getShell(), SWT.POP_UP);
    options.addSelectionListener(new MenuDropdownListener(this, bar, menu, options));
    retainIdItem = new MenuItem(menu, SWT.CHECK);
    retainIdItem.setText("Keep the _id of replaced documents");
    // The preference is static, so a new panel starts with the choice made in any earlier one.
    retainIdItem.setSelection(retainIdPreference);
    retainIdItem.addSelectionListener(new ApplyCopyOptionsAdapter(this));
    dashedItem = new MenuItem(menu, SWT.CHECK);
    dashedItem.setText("Dashed lines between matched documents");
    dashedItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
      dashed = dashedItem.getSelection();
      canvas.redraw();
    }));
    MenuItem reset = new MenuItem(menu, SWT.PUSH);
    reset.setText("Reset View");
    reset.addSelectionListener(new ResetViewListener(this));
  }

  static ToolItem toolItem(ToolBar bar, String text, String toolTip) {
    ToolItem item = new ToolItem(bar, SWT.PUSH);
    item.setText(text);
    item.setToolTipText(toolTip);
    return item;
  }

  public void setConnections(Connection source, Connection target) {
    this.sourceConnection = source;
    this.targetConnection = target;
  }

  public ComparisonConfigData getConfig() {
    return config;
  }

  /**
   * Both panes get the same key, mode, comparison and ignored fields, so their trees are compared
   * by the same rules.
   */
  public void setConfig(ComparisonConfigData data) {
    this.config = data;
    setKeyFields(data.getEffectiveMatchFields());
    setCompareMode(data.getCompareMode());
    setComparisonFields(data.getComparisonFields());
    setIgnoredFields(data.getIgnoredFields());
  }

  void setKeyFields(FieldMatchList fields) {
    sourcePane.setKeyField(fields);
    targetPane.setKeyField(fields);
  }

  void setCompareMode(CompareMode mode) {
    sourcePane.setMatchMode(mode);
    targetPane.setMatchMode(mode);
  }

  void setComparisonFields(FieldMatchList fields) {
    sourcePane.setSpecificField(fields);
    targetPane.setSpecificField(fields);
  }

  void setIgnoredFields(FieldMatchList fields) {
    sourcePane.setIgnoredField(fields);
    targetPane.setIgnoredField(fields);
  }

  /** Takes the pairs to show, those of the state picked in the source combo; setPage loads a page. */
  void showItems(List<ComparisonPair> items) {
    // The retriever is replaced, so a load still running for the old one is dropped when it
    // returns. With 3 DIFFERING and 2 SOURCE_ONLY pairs and DIFFERING picked, the retriever gets
    // those 3. client dereferences the stored connections, so setConnections must have been
    // called.
    pairs = items;
    List<ComparisonPair> shown = currentSource == null ? items : items.stream().filter(p -> p.getDiffState() == currentSource).toList();
    retriever = new DocPairRetriever(new ArrayList<>(shown), client(ComparisonSide.SOURCE), client(ComparisonSide.TARGET),
        CollectionSync.exclusions(config), config);
  }

  /** Loads and compares the pairs from the offset on in the background, then shows them. */
  void setPage(int offset, int size) {
    DocPairRetriever pages = retriever;
    // Offset 0 is always let through, so an empty retriever still yields a page and the "No
    // documents to show" label. With 45 pairs, offsets 0, 20 and 40 load; 60 returns and the
    // current page stays.
    if (pages == null || (offset > 0 && offset >= pages.size())) {
      return;
    }
    pageOffset = offset;
    pageSize = size;
    loading = true;
    Display display = getDisplay();
    // A load failure becomes an empty page plus a message in the top label, so the panel never
    // keeps an outdated page.
    BackgroundExecutors.backgroundPool.execute(() -> {
      List<DocumentSyncPair> page;
      String failure = null;
      try {
        page = pages.retrieveRange(offset, size);
      } catch (RuntimeException e) {
        Logger.warn(e, "Failed to load the documents to compare");
        page = List.of();
        failure = "Failed to load the documents to compare: " + e.getMessage();
      }
      // Copies into effectively final locals, as the lambda below needs.
      List<DocumentSyncPair> loaded = page;
      String error = failure;
      display.asyncExec(() -> {
        // Skips the result when the panel is gone or showItems has since installed another
        // retriever.
        if (!isDisposed() && pages == retriever) {
          showPage(loaded);
          if (error != null) {
            topLabel.setText(error);
          }
        }
      });
    });
  }

  private void showPage(List<DocumentSyncPair> page) {
    sourceNodes.clear();
    targetNodes.clear();
    for (DocumentSyncPair pair : page) {
      // Null entries are skipped together on both sides, so sourceNodes and targetNodes stay
      // index-aligned.
      if (pair != null) {
        sourceNodes.add(pair.getSourceRoot());
        targetNodes.add(pair.getTargetRoot());
      }
    }
    loading = false;
    // Tells refresh which pane holds the focus: 0 for source, 1 for target.
    refresh(activePane == sourcePane ? 0 : 1);
    // Runs after refresh so the restored nodes are the ones the viewer now shows.
    restoreSelection();
    // With offset 20, 15 loaded nodes and 35 pairs, the label reads "Documents 21-35 of 35".
    topLabel.setText(retriever.size() == 0 ? "No documents to show"
        : "Documents " + (pageOffset + 1) + "-" + (pageOffset + sourceNodes.size()) + " of " + retriever.size());
    forwardButton.setEnabled(activePane == sourcePane && hasSelection(ComparisonSide.SOURCE) && canSync());
    backButton.setEnabled(activePane == targetPane && hasSelection(ComparisonSide.TARGET) && canSync());
    canvas.redraw();
  }

  protected void refresh() {
    setPage(pageOffset, pageSize);
  }

  /** Reloads the page and makes the side's pane the active one. */
  void refreshSide(ComparisonSide side) {
    activePane = pane(side);
    refresh();
  }

  /**
   * Applies open cell edits and drops the saved selection before the panel moves to another page.
   */
  void prepareNavigation() {
    commitEdit();
    resetDiffState();
  }

  /** Forgets the saved selection, so that the next page or reload starts without one. */
  void resetDiffState() {
    savedSelection = List.of();
  }

  void commitEdit() {
    sourcePane.getTreeViewer().applyEditorValue();
    targetPane.getTreeViewer().applyEditorValue();
  }

  /**
   * Keys combine the root's name and the node's path, so a selection survives the reload that
   * builds new node objects.
   */
  List<String> captureSelection() {
    List<String> keys = new ArrayList<>();
    for (Object node : activePane.getView().getSelectedNodes()) {
      keys.add(selectionKey((DocumentNode) node));
    }
    return keys;
  }

  /**
   * Scans every descendant of the active side's roots against the saved keys; an empty saved list
   * leaves the pane with nothing selected.
   */
  private void restoreSelection() {
    List<DocumentNode> nodes = new ArrayList<>();
    for (DocumentRoot root : activePane == sourcePane ? sourceNodes : targetNodes) {
      for (DocumentNode node : root.getDescendants()) {
        if (savedSelection.contains(selectionKey(node))) {
          nodes.add(node);
        }
      }
    }
    activePane.getTreeViewer().setSelection(new StructuredSelection(nodes), true);
  }

  private static String selectionKey(DocumentNode node) {
    return topOf(node).getName() + "/" + node.getPath();
  }

  private static DocumentNode topOf(DocumentNode node) {
    while (node.getParent() != null) {
      node = node.getParent();
    }
    return node;
  }

  /** Selects the node, the counterpart of a node selected in the other tree, and shows it. */
  void collectSelection(TreeItem[] items, DocumentNode node, Tree tree) {
    (tree == sourcePane.getView().getTree() ? sourcePane : targetPane).getTreeViewer().setSelection(new StructuredSelection(node), true);
    canvas.redraw();
  }

  void clearSelection() {
    sourcePane.getTreeViewer().setSelection(StructuredSelection.EMPTY);
    targetPane.getTreeViewer().setSelection(StructuredSelection.EMPTY);
    canvas.redraw();
  }

  /** Scrolls the second tree so that the counterpart of the first tree's top row is its top row. */
  void syncTrees(Tree first, Tree second) {
    TreeItem top = first.getTopItem();
    if (scrolling || top == null || !(top.getData() instanceof DocumentNode node)) {
      return;
    }
    // Only the second tree's top-level items are searched, so when the counterpart is not one of
    // them the second tree does not move.
    TreeItem counterpart = TreeItemLookup.mapByNodeIndex(second.getItems()).get(node.getSibling());
    scrolling = true;
    try {
      if (counterpart != null) {
        second.setTopItem(counterpart);
      }
    } finally {
      scrolling = false;
    }
    canvas.redraw();
  }

  /** Ctrl+Return syncs the pane's selection to the other side. */
  void handleShortcut(KeyEvent e, ProjectionDocsView pane) {
    ComparisonSide side = pane == sourcePane ? ComparisonSide.SOURCE : ComparisonSide.TARGET;
    // MOD1 is the platform's primary modifier; Return and keypad Enter both count. Setting doit to
    // false keeps the key from the tree.
    if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && hasSelection(side) && canSync()) {
      e.doit = false;
      add(side);
    }
  }

  boolean hasSelection(ComparisonSide side) {
    return pane(side).getView().getTree().getSelectionCount() > 0;
  }

  boolean canSync() {
    // False before showItems has built a retriever and while a page loads.
    return retriever != null && !loading;
  }

  /**
   * Syncs the nodes selected on the side to the other side's collection: a document replaces its
   * counterpart or is added, a document the side lacks is removed from the other side, a field is
   * set on the counterpart document or, when the side lacks it, unset there.
   */
  void add(ComparisonSide side) {
    // An empty selection, a load in progress or a cancelled dialog each return before anything is
    // written.
    List<DocumentNode> nodes = (List<DocumentNode>) pane(side).getView().getSelectedNodes();
    if (nodes.isEmpty() || !canSync()) {
      return;
    }
    ComparisonSide to = side == ComparisonSide.SOURCE ? ComparisonSide.TARGET : ComparisonSide.SOURCE;
    RetainIdDialog dialog = new RetainIdDialog(getShell(), "Synchronize", null, "Synchronize "
        + IdValidator.countPhrase(nodes.size(), "selected item") + " to the " + to.name().toLowerCase() + " collection?",
        MessageDialog.QUESTION, new String[] { "Synchronize", "Cancel" }, 0, to);
    // Button 0 is Synchronize; Cancel or closing the dialog gives another value.
    if (dialog.open() != 0) {
      return;
    }
    MongoCollection<Document> collection = CollectionSync.collection(client(to).getClient(),
        to == ComparisonSide.SOURCE ? config.getSourceConfig() : config.getTargetConfig());
    long written = 0;
    try {
      // The first MongoException stops the loop; earlier writes stay and the label shows the error
      // instead of the count.
      for (DocumentNode node : nodes) {
        written += write(node, collection, dialog.isRetainId());
      }
      bottomLabel.setText("Documents written: " + written);
    } catch (MongoException e) {
      Logger.warn(e, "Sync failed");
      bottomLabel.setText("Sync failed: " + e.getMessage());
    }
    // Reloads after success or failure, so the trees show what the collection now holds.
    refresh();
  }

  /**
   * Returns the count of documents the write changed: a whole document is deleted or copied, a
   * field is set or unset on the counterpart found by its keyed value. A field whose root has no
   * real counterpart writes nothing and counts 0. Counts are modified counts, so an update that
   * leaves the document as it was adds 0.
   */
  private static long write(DocumentNode node, MongoCollection<Document> to, boolean retainId) {
    DocumentNode root = topOf(node);
    DocumentNode otherRoot = root.getSibling();
    Object toId = otherRoot == null || isPlaceholder(otherRoot) ? null : ((DocumentRoot) otherRoot).getKeyedValue();
    if (node == root) {
      if (isPlaceholder(node)) {
        return toId == null ? 0 : to.deleteOne(eq("_id", toId)).getDeletedCount();
      }
      // toId is null when the other side has no real document for this root.
      return CollectionSync.copy(to, DocumentConverter.toDocument((DocumentRoot) node), toId, retainId);
    }
    if (toId == null) {
      return 0;
    }
    if (isPlaceholder(node)) {
      return to.updateOne(eq("_id", toId), Updates.unset(node.getPath())).getModifiedCount();
    }
    return to.updateOne(eq("_id", toId), Updates.set(node.getPath(), DocumentConverter.toValue(node))).getModifiedCount();
  }

  private static boolean isPlaceholder(DocumentNode node) {
    // True for a node standing for something that exists only on the other side.
    return DiffState.ONE_SIDE_OTHER_SIDE_ONLY.contains(node.getDiffState());
  }

  ProjectionDocsView pane(ComparisonSide side) {
    return side == ComparisonSide.SOURCE ? sourcePane : targetPane;
  }

  ClientWrapper client(ComparisonSide side) {
    return (side == ComparisonSide.SOURCE ? sourceConnection : targetConnection).getClient();
  }

  void applyCopyOptions() {
    // Static, so the choice carries over to later dialogs and panels.
    retainIdPreference = retainIdItem.getSelection();
  }

  /**
   * Restores the state the fields and menu items start with, including the shared retain-id
   * preference.
   */
  void resetDefaults() {
    arrowKinds.clear();
    arrowKinds.add(NodeKinds.ONE_SIDED);
    lineKinds.clear();
    lineKinds.add(NodeKinds.PLACEHOLDER);
    dashed = false;
    dashedItem.setSelection(false);
    retainIdPreference = false;
    retainIdItem.setSelection(false);
    canvas.redraw();
  }

  void ok() {
    // Pending edits are applied first so closing does not drop them.
    commitEdit();
    getShell().close();
  }

  /** The colour of the line to the node's counterpart; identical documents have none and get the shadow colour. */
  Color lineColour(DocumentNode node) {
    Color colour = node.getDiffState().getSyncColour();
    return colour != null ? colour : getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
  }

  /** A line with an arrow head at its end. */
  void drawArrowHead(GC gc, int x1, int y1, int x2, int y2, double length, double angle) {
    gc.drawLine(x1, y1, x2, y2);
    double direction = Math.atan2(y2 - y1, x2 - x1);
    gc.fillPolygon(new int[] { x2, y2,
        (int) Math.round(x2 - length * Math.cos(direction - angle)), (int) Math.round(y2 - length * Math.sin(direction - angle)),
        (int) Math.round(x2 - length * Math.cos(direction + angle)), (int) Math.round(y2 - length * Math.sin(direction + angle)) });
  }

  /** A line with an arrow head at its start. */
  void drawArrow(GC gc, int x1, int y1, int x2, int y2) {
    // Swapping the ends puts the 8-pixel, 40-degree head at (x1,y1).
    drawArrowHead(gc, x2, y2, x1, y1, 8.0D, Math.toRadians(40.0D));
  }

  void drawDashedLine(GC gc, int x1, int y1, int x2, int y2) {
    gc.setLineStyle(SWT.LINE_DASH);
    // Solid style is put back so later drawing with this GC is not dashed.
    gc.drawLine(x1, y1, x2, y2);
    gc.setLineStyle(SWT.LINE_SOLID);
  }

  /** The state picked in the source combo. */
  DiffState readSource() {
    // Index 0 maps to null, meaning all states; the combo needs a selected item, since -1 is no
    // valid index.
    return SHOWN[sourceCombo.getSelectionIndex()];
  }

  /** Shows the pairs of the newly picked state, from the first page. */
  void onSourceChanged(DiffState previous, DiffState current) {
    previousSource = current;
    // showItems filters by currentSource, not by current, so the caller sets currentSource first;
    // a new state restarts at offset 0.
    if (previous != current) {
      showItems(pairs);
      setPage(0, pageSize);
    }
  }
}
