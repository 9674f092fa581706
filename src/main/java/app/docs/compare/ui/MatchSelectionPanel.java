/*
 * Compares one chosen source value against one chosen target value from a key/value match. The top
 * area shows the match keys and values and a combo for each side; the bottom area holds the two
 * sync buttons and status labels. loadItems fills the item lists from a KeyValueMap, and
 * refreshCombos rebuilds both combos, selects their first entries and calls compareSelected.
 * compareSelected builds a single DIFFERING ComparisonPair from the two selections and shows it as
 * a one-item page. setConfig has to run before loadItems, because compareSelected reads
 * getConfig().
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

import t3.data.docs.model.ComparisonPair;
import app.compare.ComparisonConfigData;
import app.compare.KeyValueMap;
import app.utils.docsview.ViewMode;
import app.utils.document.DiffState;
import t3.utils.swt.LayoutHelper;
import t3.utils.text.TextEscapers;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ControlFactory;

public class MatchSelectionPanel extends SyncPanel {
  private Combo sourceCombo;
  private Combo targetCombo;
  private Label matchKeyLabel;
  /**
   * Raw values behind the combos, kept in the same order as the combo entries so that a combo
   * selection index is also an index into these lists; replaced on each loadItems.
   */
  private List  sourceItems;
  private List  targetItems;
  private Label matchValueLabel;

  public MatchSelectionPanel(Composite parent) {
    super(parent, ViewMode.DEFAULT, false, true);
  }

  @Override
  protected void createTopArea(Composite parent) {
    // summary
    Composite c = new Composite(parent, SWT.NONE);
    // The summary spans three grid cells, the full width of the row holding the source combo, the
    // spacer and the target combo.
    c.setLayoutData(GridDataBuilder.create().grab(true, false).span(3, 1).indent(0, 5).build());
    c.setLayout(LayoutHelper.gridLayout(2));

    new Label(c, SWT.NONE).setText("Match Key(s):");
    matchKeyLabel = new Label(c, SWT.NONE);
    matchKeyLabel.setLayoutData(GridDataBuilder.create().grab(true, false).build());

    new Label(c, SWT.NONE).setText("Match Value(s):");
    matchValueLabel = new Label(c, SWT.NONE);
    matchValueLabel.setLayoutData(GridDataBuilder.create().grab(true, false).build());

    // combos
    Composite c2 = new Composite(parent, SWT.NONE);
    c2.setLayoutData(GridDataBuilder.create().grab(true, false).indent(0, 5).build());
    c2.setLayout(LayoutHelper.gridLayout(2));

    new Label(c2, SWT.NONE).setText("Source Document:");
    sourceCombo = ControlFactory.COMBO.create(c2);
    sourceCombo.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    sourceCombo.addSelectionListener(new SourceComboListener(this));

    // An empty label takes the middle grid cell so the target combo lands in the third column,
    // matching the bottom area where the same spacer sits between the buttons.
    new Label(parent, SWT.NONE).setLayoutData(GridDataBuilder.create().indent(0, 5).build());

    Composite c3 = new Composite(parent, SWT.NONE);
    c3.setLayoutData(GridDataBuilder.create().grab(true, false).indent(0, 5).build());
    c3.setLayout(LayoutHelper.gridLayout(2));

    Label l = new Label(c3, SWT.NONE);
    l.setText("Target Document:");
    l.setLayoutData(GridDataBuilder.create().build());
    targetCombo = ControlFactory.COMBO.create(c3);
    targetCombo.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    targetCombo.addSelectionListener(new TargetComboListener(this));

  }

  @Override
  protected void createBottomArea(Composite parent) {
    // --- BUTTONS
    Composite c = new Composite(parent, SWT.NONE);
    c.setLayoutData(GridDataBuilder.create().grab(true, false).indent(0, 5).build());
    c.setLayout(LayoutHelper.gridLayout(2));
    topLabel = new CLabel(c, SWT.NONE);
    topLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

    forwardButton = new Button(c, SWT.PUSH);
    forwardButton.setText("Sync Selected \u27f6");
    forwardButton.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
    forwardButton.setToolTipText("Synchronizes selected items to the target collection");
    // Both sync buttons start disabled; TargetTreeSelectionListener, for example, later enables
    // backButton from the target selection and canSync().
    forwardButton.setEnabled(false);
    forwardButton.addSelectionListener(new ForwardSyncListener(this));

    new Label(parent, SWT.NONE).setLayoutData(GridDataBuilder.create().indent(0, 5).build());

    Composite c2 = new Composite(parent, SWT.NONE);
    c2.setLayoutData(GridDataBuilder.create().grab(true, false).indent(0, 5).build());
    c2.setLayout(LayoutHelper.gridLayout(2));
    backButton = new Button(c2, SWT.PUSH);
    backButton.setText("\u27f5 Sync selected");
    backButton.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
    backButton.setToolTipText("Synchronizes selected items to the target collection");
    backButton.setEnabled(false);
    // The back button adds for ComparisonSide.TARGET through SyncButtonListener.
    backButton.addSelectionListener(new SyncButtonListener(this));

    bottomLabel = new CLabel(c2, SWT.NONE);
    bottomLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
    bottomLabel.setAlignment(SWT.RIGHT);
  }

  @Override
  protected void refresh(int focusPane) {
    // Pushes the current nodes into both panes, then expands only the first node on each side. The
    // emptiness checks keep elementAt(0) from running on an empty list.
    this.sourcePane.setItems(sourceNodes);
    this.targetPane.setItems(targetNodes);
    if(!sourceNodes.isEmpty()) {
      this.sourcePane.getView().getViewer().setExpandedState(sourceNodes.elementAt(0), true);
    }
    if(!targetNodes.isEmpty()) {
      this.targetPane.getView().getViewer().setExpandedState(targetNodes.elementAt(0), true);
    }
    canvas.redraw();
  }

  public void setMatchKey(String s) {
    matchKeyLabel.setText(s);
  }

  public void setMatchValue(String s) {
    matchValueLabel.setText(s);
  }

  public void loadItems(KeyValueMap vm) {
    // Each side stops at 100 items: the 101st iteration breaks before adding, so a 250-value
    // source set yields 100 combo entries.
    int n = 0;
    sourceItems = new ArrayList<>();
    targetItems = new ArrayList<>();
    for(Object si : vm.getSourceSet()) {
      n++;
      if(n > 100)
        break;
      sourceItems.add(si);
    }
    n = 0;
    for(Object si : vm.getTargetSet()) {
      n++;
      if(n > 100)
        break;
      targetItems.add(si);
    }
    // Rebuilding the combos ends in compareSelected, so the first pair is shown right away.
    refreshCombos();
  }

  @Override
  public void setConfig(ComparisonConfigData data) {
    this.config = data;
    // config must be assigned before loadItems, because loading items ends in compareSelected, which
    // calls getConfig(). The match fields are the panes' key fields.
    this.setKeyFields(data.getEffectiveMatchFields());
    this.setCompareMode(data.getCompareMode());
    this.setComparisonFields(data.getComparisonFields());
    this.setIgnoredFields(data.getIgnoredFields());
  }

  void refreshCombos() {
    // Both combos are emptied and refilled so their entries stay index-aligned with sourceItems
    // and targetItems.
    this.sourceCombo.removeAll();
    this.targetCombo.removeAll();
    for(Object o : sourceItems) {
      sourceCombo.add(TextEscapers.LABEL.escape(o.toString()));
    }
    for(Object o : targetItems) {
      targetCombo.add(TextEscapers.LABEL.escape(o.toString()));
    }
    // On an empty combo, selecting index 0 leaves no selection, so compareSelected reads -1 and
    // returns without showing anything.
    this.sourceCombo.select(0);
    this.targetCombo.select(0);
    compareSelected();
  }
  
  final void compareSelected() {
    int si = sourceCombo.getSelectionIndex();
    int ti = targetCombo.getSelectionIndex();
    // A negative index on either side means nothing is selected, and no pair is built.
    if(si < 0 || ti < 0 || si > sourceItems.size() || ti > targetItems.size())
      return;
    // show the selected source and target values as a single pair
    ComparisonPair p = new ComparisonPair(DiffState.DIFFERING, this.getConfig().getSourceConfig(), this.getConfig().getTargetConfig(), sourceItems.get(si), targetItems.get(ti));
    ArrayList<ComparisonPair> list = new ArrayList<>();
    list.add(p);
    this.showItems(list);
    // Offset 0 and size 1: the single pair fills the whole page.
    this.setPage(0,1);
  }

}
