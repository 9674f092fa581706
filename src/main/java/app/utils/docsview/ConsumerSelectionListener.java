/*
 * Adapts an SWT selection callback to a raw Consumer, so any lambda can act as a listener; the
 * consumer receives the SelectionEvent itself, unchanged.
 */
package app.utils.docsview;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Passes the selection event to a consumer.
 */
class ConsumerSelectionListener extends SelectionAdapter {

    final Consumer consumer;

    ConsumerSelectionListener(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        consumer.accept(event);
    }
}
