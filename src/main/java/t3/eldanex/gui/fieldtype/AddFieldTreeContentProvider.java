/*
 * Supplies the add-field dialog's tree viewer with document nodes: the input array gives the
 * top-level rows, each node's children list gives its branch, and parent links let the viewer walk
 * upward.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.viewers.ITreeContentProvider;

import app.utils.document.DocumentNode;

/**
 * Provide nodes and their children to {@link org.eclipse.jface.viewers.TreeViewer} instances.
 */
class AddFieldTreeContentProvider implements ITreeContentProvider {
	final AddFieldDialog owner;

	AddFieldTreeContentProvider(AddFieldDialog owner) {
		this.owner = owner;
	}
	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be the DocumentNode array the dialog passes to setInput; any other type
		// throws ClassCastException.
		return (DocumentNode[]) inputElement;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return ((DocumentNode) parentElement).getChildren().toArray();
	}

	@Override
	public Object getParent(Object element) {
		return ((DocumentNode) element).getParent();
	}

	@Override
	public boolean hasChildren(Object parentElement) {
		// Expandability follows isComplex rather than the child count.
		return ((DocumentNode) parentElement).isComplex();
	}
}
