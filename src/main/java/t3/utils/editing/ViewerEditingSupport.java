/*
 * Gives every cell a plain text editor; subclasses still supply the value access and edit checks
 * that EditingSupport leaves abstract.
 */
package t3.utils.editing;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Editing support that edits a cell as text.
 */
public abstract class ViewerEditingSupport extends EditingSupport {

    public ViewerEditingSupport(ColumnViewer viewer) {
        super(viewer);
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        // Each call creates a new editor on the viewer's control.
        return new TextCellEditor((Composite) getViewer().getControl());
    }
}
