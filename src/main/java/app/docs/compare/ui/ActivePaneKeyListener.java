/*
 * Forwards each key press to the panel's shortcut handling, together with whichever pane is active
 * when the key arrives.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class ActivePaneKeyListener extends KeyAdapter {
  final SyncPanel panel;
  ActivePaneKeyListener(SyncPanel panel) {
    this.panel = panel;
  }
  @Override
  public void keyPressed(KeyEvent e) {
    panel.handleShortcut(e, panel.activePane);
  }
}
