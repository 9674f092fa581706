/*
 * Decides which events open a cell editor: a double click, moving between cells and a call from
 * code always do, a key press only when it is F2 or Return, and anything else, single clicks
 * included, never does.
 */
package t3.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.swt.SWT;

/**
 * Starts cell editing on a double click, F2 or Enter, tabbing, or from code.
 */
public class TableEditorActivationStrategy extends ColumnViewerEditorActivationStrategy {

    public TableEditorActivationStrategy(ColumnViewer viewer) {
        super(viewer);
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        return switch (event.eventType) {
            case ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION,
                    ColumnViewerEditorActivationEvent.TRAVERSAL,
                    ColumnViewerEditorActivationEvent.PROGRAMMATIC -> true;
            // SWT.CR is the key code of Return, so Enter on the main keyboard opens the editor
            // like F2.
            case ColumnViewerEditorActivationEvent.KEY_PRESSED -> event.keyCode == SWT.F2 || event.keyCode == SWT.CR;
            default -> false;
        };
    }
}
