package app.docs.compare.ui;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class KeyPressListener extends KeyAdapter {
  final SyncDialogView view;

  KeyPressListener(SyncDialogView view) {
    this.view = view;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    // Key presses are always handled as if the target pane had focus.
    view.handleKeyPress(e, view.targetPane);
  }
}
