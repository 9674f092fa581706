package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Any selection resets the view to its defaults.
 */
class DefaultActionListener extends SelectionAdapter {
  final SyncPanel view;

  DefaultActionListener(SyncPanel view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.resetDefaults();
  }
}
