/*
 * Supplies DocumentNode trees to a JFace tree viewer for FieldListPanel. The viewer input must be
 * a DocumentNode array, which becomes the top-level rows, and children and parents come straight
 * from each node.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.viewers.ITreeContentProvider;

import app.utils.document.DocumentNode;

class DocTreeContentProvider implements ITreeContentProvider {

    public Object[] getElements(Object inputElement) {
        return (DocumentNode[])inputElement;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        return ((DocumentNode)parentElement).getChildren().toArray();
    }

    public Object getParent(Object element) {
        return ((DocumentNode)element).getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
        // The expand arrow depends on isComplex, not on how many children the node holds.
        return ((DocumentNode)element).isComplex();
    }

    DocTreeContentProvider(FieldListPanel panel) {
        this.panel = panel;
    }

    final FieldListPanel panel;
}
