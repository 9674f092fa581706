/*
 * Each time the selection changes, tells a consumer whether the active pane's tree has at least
 * one selected item.
 */
package app.docs.compare.ui;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

class SelectionCountListener implements ISelectionChangedListener {
  final SyncPanel view;
  final Consumer<Boolean> consumer;

  SelectionCountListener(SyncPanel view, Consumer<Boolean> consumer) {
    this.view = view;
    this.consumer = consumer;
  }

  @Override
  public void selectionChanged(SelectionChangedEvent e) {
    // The active pane is read at event time, so the count comes from that pane's tree, not
    // necessarily from the viewer that fired.
    consumer.accept(view.activePane.getTreeViewer().getTree().getSelectionCount() > 0);
  }
}
