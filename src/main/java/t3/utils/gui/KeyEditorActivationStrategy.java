package t3.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;

/**
 * Starts cell editing by one key, or from code; mouse clicks do not start it.
 */
public class KeyEditorActivationStrategy extends ColumnViewerEditorActivationStrategy {

    private final int keyCode;

    public KeyEditorActivationStrategy(ColumnViewer viewer, int keyCode) {
        super(viewer);
        this.keyCode = keyCode;
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        return event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
                || event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == keyCode;
    }
}
