/*
 * On selection, asks the MatchSelectionPanel to refresh one side by passing ComparisonSide.SOURCE
 * to refreshSide.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class RefreshSourceAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      actions.refreshSide(ComparisonSide.SOURCE);
   }

   RefreshSourceAdapter(MatchSelectionPanel actions) {
      this.actions = actions;
   }

   final MatchSelectionPanel actions;
}
