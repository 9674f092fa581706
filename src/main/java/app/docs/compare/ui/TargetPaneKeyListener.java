/*
 * Sends every key press in the target pane to the SyncPanel's handleShortcut, passing the target
 * pane as context.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class TargetPaneKeyListener extends KeyAdapter {
  final SyncPanel view;

  TargetPaneKeyListener(SyncPanel view) {
    this.view = view;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    view.handleShortcut(e, view.targetPane);
  }
}
