/*
 * Runnable that, when run, forces the given JFace window's shell to become the active shell.
 */
package app.docs.compare.ui;

import org.eclipse.jface.window.Window;

class WindowActivator implements Runnable {
  final Window   window;
  final SyncPanel panel;

  WindowActivator(SyncPanel panel, Window window) {
    this.panel = panel;
    this.window = window;
  }

  @Override
  public void run() {
    window.getShell().forceActive();
  }
}
