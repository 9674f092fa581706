/*
 * Runs and shows a comparison in one of two modes, chosen in createContents by whether setData was
 * called: a key group shown in a MatchSelectionPanel, or a full comparison in tabs. The setters
 * must run before open, since the shell title reads the connections and compareSpec. In full mode
 * refresh runs CollectionSync in a TaskRunner task, and showRun posts the result to the UI thread,
 * filling the summary, the SyncHost and the groups table. The host's listeners call back the
 * package methods here; sync actions work on the last run and end with a new comparison, and the
 * tasks share one CollectionSync, which closing the shell cancels.
 */
package app.docs.compare.ui;

import static com.mongodb.client.model.Filters.in;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;

import app.compare.CollectionConfig;
import app.compare.ComparisonConfigData;
import app.compare.KeyValueMap;
import app.compare.SyncRun;
import app.eldanex.gui.TaskRunner;
import app.sync.CollectionSync;
import app.sync.SyncTask;
import app.utils.docsview.DocumentTreeView;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.docs.compare.SyncDialogModel;
import t3.utils.IdValidator;
import t3.utils.bson.ShellJsonParser;
import t3.utils.compare.ComparisonSide;
import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.parsing.JsonParseException;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The window of a comparison. Given a key group ({@link #setData}), it shows that key's documents,
 * one source and one target document at a time. Otherwise it compares the two collections in the
 * background and shows the counts, the differing and unmatched documents and the keys with several
 * documents; it is the controller of the actions that sync them.
 */
public class SyncMainWindow extends Window {
  /**
   * Non-null selects the key-group mode; summary, host and groupsPanel are then not created.
   */
  private KeyValueMap data;
  private Connection sourceConnection;
  private Connection targetConnection;
  private ComparisonConfigData compareSpec;
  /**
   * One CollectionSync runs every compare and sync task; sync checks isRunning on it, and closing
   * the shell cancels it.
   */
  final CollectionSync sync = new CollectionSync();
  /**
   * The last finished comparison; null until the first one arrives, and the sync actions return
   * while it is null.
   */
  SyncRun run;
  SyncHost host;
  MatchSelectionPanel matchPanel;
  private DocumentsTablePanel groupsPanel;
  private Label summary;

  public SyncMainWindow(Shell parentShell) {
    super(parentShell);
    setShellStyle(SWT.SHELL_TRIM);
    // Open returns at once, so the launch dialog's okPressed can finish after showing the window.
    setBlockOnOpen(false);
  }

  public void setData(KeyValueMap data) {
    this.data = data;
  }

  public void setSourceConnection(Connection connection) {
    this.sourceConnection = connection;
  }

  public void setTargetConnection(Connection connection) {
    this.targetConnection = connection;
  }

  public void setCompareSpec(ComparisonConfigData spec) {
    this.compareSpec = spec;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Compare " + describe());
    // Closing the window cancels a comparison or sync that is still running.
    shell.addDisposeListener(e -> sync.cancel());
  }

  private String describe() {
    return describe(sourceConnection, compareSpec.getSourceConfig()) + " \u27f6 " + describe(targetConnection, compareSpec.getTargetConfig());
  }

  private static String describe(Connection connection, CollectionConfig config) {
    return connection.getDisplayName() + ": " + config.getDatabaseName() + "." + config.getCollectionName();
  }

  @Override
  protected Point getInitialSize() {
    return new Point(1100, 720);
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite area = new Composite(parent, SWT.NONE);
    area.setLayout(GridLayoutBuilder.create().margins(5, 5).build());
    area.setLayoutData(GridDataBuilder.createFill().build());
    ToolBar bar = new ToolBar(area, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
    bar.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    if (data != null) {
      matchPanel = new MatchSelectionPanel(area);
      matchPanel.setLayoutData(GridDataBuilder.createFill().build());
      SyncPanel.toolItem(bar, "Refresh Source", "Load the documents again").addSelectionListener(new RefreshSourceAdapter(matchPanel));
      SyncPanel.toolItem(bar, "New Comparison...", "Set up another comparison").addSelectionListener(new OpenDialogAdapter(this));
      matchPanel.setConnections(sourceConnection, targetConnection);
      matchPanel.setConfig(compareSpec);
      matchPanel.loadItems(data);
      // The pair's first element is the key text and the second the value text.
      Pair text = data.toEscapedPair();
      matchPanel.setMatchKey((String) text.getFirst());
      matchPanel.setMatchValue((String) text.getSecond());
      return area;
    }
    summary = new Label(area, SWT.WRAP);
    summary.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    TabFolder folder = new TabFolder(area, SWT.TOP);
    folder.setLayoutData(GridDataBuilder.createFill().build());
    // The host gets this window as its controller, so its toolbars call back into the methods
    // below.
    host = new SyncHost(folder, this);
    host.setConnections(sourceConnection, targetConnection);
    host.setConfig(compareSpec);
    groupsPanel = new DocumentsTablePanel(sourceConnection, targetConnection, folder, new SyncDialogModel(compareSpec));
    TabItem pairsTab = new TabItem(folder, SWT.NONE);
    pairsTab.setText("Documents");
    pairsTab.setControl(host);
    TabItem groupsTab = new TabItem(folder, SWT.NONE);
    groupsTab.setText("Keys with Several Documents");
    groupsTab.setControl(groupsPanel);

    SyncPanel.toolItem(bar, "Copy All", "Copy the differing and unmatched source documents to the target")
        .addSelectionListener(new CopyAllAdapter(host));
    SyncPanel.toolItem(bar, "Sync All...", "Synchronize the target with the source").addSelectionListener(new SyncAllAdapter(host));
    SyncPanel.toolItem(bar, "Sync from Target...", "Synchronize the source with the target")
        .addSelectionListener(new SyncTargetAdapter(host));
    SyncPanel.toolItem(bar, "Copy Target-Only", "Copy the target documents that have no source match to the source")
        .addSelectionListener(new CopyTargetOnlyAdapter(host));
    SyncPanel.toolItem(bar, "Remove Target-Only", "Delete the target documents that have no source match")
        .addSelectionListener(new RemoveTargetOnlyAdapter(host));
    new org.eclipse.swt.widgets.ToolItem(bar, SWT.SEPARATOR);
    SyncPanel.toolItem(bar, "Expand All", "Expand the shown documents").addSelectionListener(new ExpandAllListener(host));
    SyncPanel.toolItem(bar, "Compare Again", "Run the comparison again").addSelectionListener(new CompareAgainAdapter(host));
    SyncPanel.toolItem(bar, "Redraw", "Draw the documents again").addSelectionListener(new RedrawListener(host));
    SyncPanel.toolItem(bar, "New Comparison...", "Set up another comparison").addSelectionListener(new OpenDialogAdapter(this));
    // The first comparison starts as soon as the widgets exist.
    refresh();
    return area;
  }

  private MongoClient client(ComparisonSide side) {
    return (side == ComparisonSide.SOURCE ? sourceConnection : targetConnection).getClient().getClient();
  }

  private CollectionConfig config(ComparisonSide side) {
    return side == ComparisonSide.SOURCE ? compareSpec.getSourceConfig() : compareSpec.getTargetConfig();
  }

  /** Compares the collections again in the background. */
  void refresh() {
    summary.setText("Comparing...");
    // The clients and the display are fetched on the UI thread before the task is submitted; the
    // result callback posts showRun with asyncExec, so widgets are touched only on the UI thread.
    MongoClient source = client(ComparisonSide.SOURCE);
    MongoClient target = client(ComparisonSide.TARGET);
    Display display = getShell().getDisplay();
    TaskRunner.submit(new SyncTask("Compare " + describe(), sync, () -> sync.runSync(compareSpec, source, target),
        result -> display.asyncExec(() -> showRun(result))));
  }

  private void showRun(SyncRun result) {
    // The window may have closed while the comparison ran; the result is then dropped.
    if (host.isDisposed()) {
      return;
    }
    // Stored first, so the sync actions work on this run from now on.
    run = result;
    summary.setText(CollectionSync.describe(result));
    host.showRun(result);
    // The groups table gets the run's matches.
    groupsPanel.setDocuments(result.getMatches());
    getShell().getDisplay().asyncExec(new WindowActivator(host, this));
  }

  void copyAll() {
    // Copies both differing and unmatched source documents, removes nothing and uses the stored id
    // preference.
    sync(ComparisonSide.SOURCE, true, true, false, SyncPanel.retainIdPreference);
  }

  void syncAll() {
    syncSide(ComparisonSide.SOURCE);
  }

  /** Asks which steps to run from the side, then runs them and compares again. */
  void syncSide(ComparisonSide side) {
    if (run == null) {
      return;
    }
    boolean fromSource = side == ComparisonSide.SOURCE;
    // Counts for the dialog: the differing pairs, the documents only on the chosen side, then
    // those only on the other side; from the target, with 5 differing, 2 source-only and 7
    // target-only, it passes 5, 7 and 2.
    SyncDialog dialog = new SyncDialog(getShell(), side, run.getDifferences().size(), (fromSource ? run.getSourceOnly() : run.getTargetOnly()).size(),
        (fromSource ? run.getTargetOnly() : run.getSourceOnly()).size());
    if (dialog.open() == Window.OK) {
      // The dialog's choices pass straight to sync, with the chosen side as the side synced from.
      sync(side, dialog.getCopyDiffering(), dialog.getCopySourceOnly(), dialog.getRemoveTargetOnly(), dialog.getRetainId());
    }
  }

  /** Copies the documents of the side that have no match to the other side. */
  void copyOnly(ComparisonSide side) {
    // Unmatched documents only: nothing differing is copied and nothing is removed.
    sync(side, false, true, false, SyncPanel.retainIdPreference);
  }

  /** Deletes the documents of the side that have no match, once confirmed. */
  void removeOnly(ComparisonSide side) {
    // No run, or no unmatched documents on the side, gives 0, and then nothing is asked or
    // deleted.
    int count = run == null ? 0 : (side == ComparisonSide.SOURCE ? run.getSourceOnly() : run.getTargetOnly()).size();
    if (count > 0 && Dialogs.confirm(getShell(), "Remove Documents", "Delete " + IdValidator.countPhrase(count, "document") + " from the "
        + side.name().toLowerCase() + " collection?", "Delete")) {
      // Deleting a side's unmatched documents is a sync from the other side with only removal
      // turned on: removing the target-only documents runs a sync from SOURCE.
      sync(side == ComparisonSide.SOURCE ? ComparisonSide.TARGET : ComparisonSide.SOURCE, false, false, true, false);
    }
  }

  private void sync(ComparisonSide from, boolean copyDiffering, boolean copyUnmatched, boolean removeUnmatched, boolean retainId) {
    // A request made while a task runs, or before any run, is dropped without a message.
    if (run == null || sync.isRunning()) {
      return;
    }
    // The run is captured now, so a comparison that replaces run in the meantime does not change
    // what this sync works on.
    SyncRun current = run;
    MongoClient source = client(ComparisonSide.SOURCE);
    MongoClient target = client(ComparisonSide.TARGET);
    summary.setText("Synchronizing...");
    Display display = getShell().getDisplay();
    TaskRunner.submit(new SyncTask("Synchronize " + describe(), sync,
        () -> sync.sync(current, from, copyDiffering, copyUnmatched, removeUnmatched, retainId, source, target),
        result -> display.asyncExec(() -> {
          // If the window has closed, the result is dropped; otherwise the counts are shown and
          // the collections are compared again, since the old run no longer fits the data.
          if (!host.isDisposed()) {
            host.bottomLabel.setText("Documents written: " + result.getModifiedCount() + ", failed: " + result.getErrorCount());
            refresh();
          }
        })));
  }

  void expandAll() {
    host.sourcePane.getTreeViewer().expandAll();
    host.targetPane.getTreeViewer().expandAll();
    // The canvas is redrawn after the trees change shape.
    host.canvas.redraw();
  }

  /** Draws both trees again with new label providers. */
  void refreshView() {
    host.sourcePane.getView().refresh();
    host.targetPane.getView().refresh();
    host.canvas.redraw();
  }

  void add(ComparisonSide side) {
    host.add(side);
  }

  /** Deletes the documents selected on the side, once confirmed, and compares again. */
  void remove(ComparisonSide side) {
    List<Object> ids = new ArrayList<>();
    for (Object node : host.pane(side).getView().getSelectedNodes()) {
      // Only roots with a keyed child count; their keyed value is the _id deleted, and other
      // selected nodes are ignored.
      if (node instanceof DocumentRoot root && root.getKeyedChild() != null) {
        ids.add(root.getKeyedValue());
      }
    }
    // Nothing selected, or the question declined, ends here without a new comparison.
    if (ids.isEmpty() || !Dialogs.confirm(getShell(), "Delete Documents", "Delete " + IdValidator.countPhrase(ids.size(), "selected document")
        + " from the " + side.name().toLowerCase() + " collection?", "Delete")) {
      return;
    }
    try {
      // A database error is shown, and the comparison still runs again below to show what the
      // collection now holds.
      CollectionSync.collection(client(side), config(side)).deleteMany(in("_id", ids));
    } catch (MongoException e) {
      Dialogs.showError(getShell(), "Delete Documents", e.getMessage());
    }
    refresh();
  }

  /** Compares all the side's documents again. */
  void clear(ComparisonSide side) {
    // Changes the filter inside compareSpec, so the default filter also holds for every later
    // comparison in this window.
    config(side).setFilterQuery(CollectionConfig.DEFAULT_FILTER_QUERY);
    refresh();
  }

  void deselect(ComparisonSide side) {
    host.pane(side).getTreeViewer().setSelection(StructuredSelection.EMPTY);
  }

  void showFilter(ComparisonSide side) {
    Dialogs.showInfo(getShell(), "Filter", "The " + side.name().toLowerCase() + " documents compared: " + config(side).getFilterQuery());
  }

  /** Asks for the side's filter, then compares again. */
  void applyFilter(ComparisonSide side) {
    InputDialog dialog = new InputDialog(getShell(), "Filter", "The " + side.name().toLowerCase() + " documents to compare:",
        config(side).getFilterQuery(), text -> {
          try {
            new ShellJsonParser().parseDocumentSimple(text, false);
            return null;
          } catch (JsonParseException e) {
            return e.getMessage();
          }
        });
    if (dialog.open() == Window.OK) {
      // The new filter is stored in compareSpec before comparing again, so later comparisons keep
      // it.
      config(side).setFilterQuery(dialog.getValue());
      refresh();
    }
  }

  /** Selects the side's documents that contain the text asked for. */
  void selectFilter(ComparisonSide side) {
    String text = ask("Select Documents", "Select the " + side.name().toLowerCase() + " documents that contain:");
    if (text != null) {
      // A copy, so removing the documents without the text leaves the host's list untouched; the
      // true passed to setSelection reveals the selection.
      List<DocumentRoot> roots = new ArrayList<>(side == ComparisonSide.SOURCE ? host.sourceNodes : host.targetNodes);
      roots.removeIf(root -> !root.containsText(text, false));
      host.pane(side).getTreeViewer().setSelection(new StructuredSelection(roots), true);
    }
  }

  /** Shows only the side's documents that contain the text asked for; no text shows all. */
  void filterNodes(ComparisonSide side) {
    String text = ask("Find Documents", "Show only the " + side.name().toLowerCase() + " documents that contain:");
    if (text != null) {
      DocumentTreeView view = host.pane(side).getView();
      // Empty text clears the filter; otherwise only root nodes are tested and other nodes pass,
      // so a matching document keeps all its children visible.
      view.setFilter(text.isEmpty() ? null : node -> !(node instanceof DocumentRoot) || ((DocumentNode) node).containsText(text, false));
      view.getViewer().refresh();
      host.canvas.redraw();
    }
  }

  private String ask(String title, String message) {
    // Returns null on Cancel and the text, possibly empty, on OK; callers treat null as doing
    // nothing.
    InputDialog dialog = new InputDialog(getShell(), title, message, "", null);
    return dialog.open() == Window.OK ? dialog.getValue() : null;
  }
}
