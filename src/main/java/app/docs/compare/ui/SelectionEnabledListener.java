/*
 * On every selection change, passes to the consumer whether the source pane's tree has at least
 * one selected item; the target pane is not consulted.
 */
package app.docs.compare.ui;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

class SelectionEnabledListener implements ISelectionChangedListener {
  final SyncPanel view;
  final Consumer<Boolean> consumer;

  SelectionEnabledListener(SyncPanel view, Consumer<Boolean> consumer) {
    this.view     = view;
    this.consumer = consumer;
  }

  @Override
  public void selectionChanged(SelectionChangedEvent e) {
    consumer.accept(view.sourcePane.getView().getTree().getSelectionCount() > 0);
  }
}
