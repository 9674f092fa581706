/*
 * Builds the comparison tab: a Show combo and the two sides' toolbars above the trees, and the two
 * sync buttons with their status labels below. Toolbar listeners reach the SyncMainWindow through
 * the controller field and call its actions only when clicked. showRun turns a finished run into
 * one pair list, with differing pairs first, then source-only, then target-only, and hands it to
 * the inherited paging. refresh(int) loads the node lists into both panes, while refresh() asks
 * the window to compare again.
 */
package app.docs.compare.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

import app.compare.SyncRun;
import app.utils.docsview.ViewMode;
import app.utils.document.DiffState;
import t3.data.docs.model.ComparisonPair;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.LayoutHelper;

/**
 * The pairs of a whole comparison, the differing documents and those without a match, a page at a
 * time: a combo picks which of them are shown, each side has its toolbar, and the window is the
 * controller of the actions.
 */
class SyncHost extends SyncPanel {
  /**
   * FindSourceListener, RedrawListener and ShowSourceFilterListener read it in widgetSelected, at
   * click time, not when they are built.
   */
  final SyncMainWindow controller;

  SyncHost(Composite parent, SyncMainWindow controller) {
    super(parent, ViewMode.DEFAULT, true, false);
    this.controller = controller;
  }

  @Override
  protected void createTopArea(Composite parent) {
    Composite row = new Composite(parent, SWT.NONE);
    // The row spans three cells, so the combo takes a full row above the toolbars.
    row.setLayoutData(GridDataBuilder.create().grab(true, false).span(3, 1).build());
    row.setLayout(LayoutHelper.gridLayout(2));
    new Label(row, SWT.NONE).setText("Show:");
    sourceCombo = new Combo(row, SWT.READ_ONLY);
    sourceCombo.setItems("Differing and unmatched documents", "Differing documents", "Documents with no target match",
        "Documents with no source match");
    // The first entry, differing and unmatched documents together, matches showRun, which lists
    // every pair of the run.
    sourceCombo.select(0);
    sourceCombo.addSelectionListener(new SourceSelectionAdapter(this));
    sourceCombo.addFocusListener(new FocusGainedAdapter(this));

    ToolBar source = new ToolBar(parent, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
    source.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    toolItem(source, "Filter", "Show the filter of the source documents").addSelectionListener(new ShowSourceFilterListener(this));
    toolItem(source, "Edit Filter...", "Change the filter of the source documents and compare again")
        .addSelectionListener(new EditSourceFilterListener(this));
    toolItem(source, "Find...", "Show only the source documents that contain a text").addSelectionListener(new FindSourceListener(this));
    toolItem(source, "Select...", "Select the source documents that contain a text").addSelectionListener(new SelectSourceListener(this));
    toolItem(source, "Deselect", "Clear the selection of the source documents").addSelectionListener(new SourceDeselectListener(this));
    toolItem(source, "Delete", "Delete the selected source documents").addSelectionListener(new SourceRemoveListener(this));
    // Empty cell between the source and target toolbars, keeping the target toolbar on the target
    // side.
    new Label(parent, SWT.NONE);
    ToolBar target = new ToolBar(parent, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
    target.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    toolItem(target, "\u27f5 Sync Selected", "Synchronizes the selected target items to the source collection")
        .addSelectionListener(new TargetAddListener(this));
    toolItem(target, "Clear Filter", "Compare all target documents again").addSelectionListener(new TargetClearListener(this));
    toolItem(target, "Delete", "Delete the selected target documents").addSelectionListener(new TargetRemoveListener(this));
  }

  @Override
  protected void createBottomArea(Composite parent) {
    Composite c = new Composite(parent, SWT.NONE);
    c.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    c.setLayout(LayoutHelper.gridLayout(2));
    topLabel = new CLabel(c, SWT.NONE);
    topLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
    forwardButton = new Button(c, SWT.PUSH);
    forwardButton.setText("Sync Selected \u27f6");
    forwardButton.setToolTipText("Synchronizes the selected source items to the target collection");
    forwardButton.setEnabled(false);
    forwardButton.addSelectionListener(new ForwardSyncListener(this));

    // Empty cell between the two bottom composites, as in the top area.
    new Label(parent, SWT.NONE);

    Composite c2 = new Composite(parent, SWT.NONE);
    c2.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    c2.setLayout(LayoutHelper.gridLayout(2));
    backButton = new Button(c2, SWT.PUSH);
    backButton.setText("\u27f5 Sync Selected");
    backButton.setToolTipText("Synchronizes the selected target items to the source collection");
    backButton.setEnabled(false);
    backButton.addSelectionListener(new BackSyncListener(this));
    bottomLabel = new CLabel(c2, SWT.NONE);
    bottomLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
  }

  /** Shows the documents and expands both sides of each differing pair, whose rows then line up. */
  @Override
  protected void refresh(int focusPane) {
    // The loop indexes both lists with the same i, so targetNodes must be at least as long as
    // sourceNodes and its i-th node must be the partner of the i-th source node; a shorter target
    // list throws IndexOutOfBoundsException.
    sourcePane.setItems(sourceNodes);
    targetPane.setItems(targetNodes);
    for (int i = 0; i < sourceNodes.size(); i++) {
      // Only pairs marked as differing on the source side are expanded; a differing pair at index
      // 3 opens both sourceNodes[3] and targetNodes[3].
      if (sourceNodes.get(i).getDiffState() == DiffState.DIFFERING_SOURCE_SIDE) {
        sourcePane.getTreeViewer().setExpandedState(sourceNodes.get(i), true);
        targetPane.getTreeViewer().setExpandedState(targetNodes.get(i), true);
      }
    }
    // Redrawn last, after expansion has changed the rows' positions.
    canvas.redraw();
  }

  /** Compares the collections again, since a sync changes the counts as well as the documents. */
  @Override
  protected void refresh() {
    controller.refresh();
  }

  /** Shows the run's differing pairs, then its documents without a match, from the same page. */
  void showRun(SyncRun run) {
    // A new list, so appending the unmatched pairs leaves the run's own differences list
    // untouched.
    List<ComparisonPair> pairs = new ArrayList<>((List<ComparisonPair>) run.getDifferences());
    for (Object id : run.getSourceOnly()) {
      // A source-only pair carries its id on the source side and null on the target side; the
      // target-only pairs below do the reverse.
      pairs.add(new ComparisonPair(DiffState.SOURCE_ONLY, config.getSourceConfig(), config.getTargetConfig(), id, null));
    }
    for (Object id : run.getTargetOnly()) {
      pairs.add(new ComparisonPair(DiffState.TARGET_ONLY, config.getSourceConfig(), config.getTargetConfig(), null, id));
    }
    showItems(pairs);
    // Keeps the current page if its offset still falls inside the new list, else returns to the
    // first page: offset 50 stays with 80 pairs but becomes 0 with 30.
    setPage(pageOffset < pairs.size() ? pageOffset : 0, pageSize);
  }
}
