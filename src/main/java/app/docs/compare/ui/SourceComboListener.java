package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Compares the documents picked in the two combos when the source pick changes.
 */
class SourceComboListener extends SelectionAdapter {
  final MatchSelectionPanel panel;

  SourceComboListener(MatchSelectionPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.compareSelected();
  }
}
