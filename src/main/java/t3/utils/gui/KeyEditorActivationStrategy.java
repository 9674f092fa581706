package t3.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;

/**
 * Starts cell editing by one key, or from code; mouse clicks do not start it. The key edits the
 * selected element's second column where that can be edited, else its first.
 */
public class KeyEditorActivationStrategy extends ColumnViewerEditorActivationStrategy {

    public KeyEditorActivationStrategy(ColumnViewer viewer, int keyCode) {
        super(viewer);
        viewer.getControl().addListener(SWT.KeyDown, e -> {
            Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
            if (e.keyCode == keyCode && e.stateMask == 0 && element != null) {
                viewer.editElement(element, 1);
                if (!viewer.isCellEditorActive()) {
                    viewer.editElement(element, 0);
                }
            }
        });
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        return event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
    }
}
