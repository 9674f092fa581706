package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Compares the documents picked in the two combos when the target pick changes.
 */
class TargetComboListener extends SelectionAdapter {
  final MatchSelectionPanel panel;

  TargetComboListener(MatchSelectionPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.compareSelected();
  }
}
