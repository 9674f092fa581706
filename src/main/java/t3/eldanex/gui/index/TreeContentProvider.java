/*
 * Feeds a JFace tree viewer: a DataNode array input gives the root rows, each DataNode's children
 * list gives its rows, and each IndexTarget row names its target as parent. Any other input or
 * element yields an empty array, null or false.
 */
package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class TreeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        if ( inputElement instanceof DataNode[] ){
            return (DataNode[]) inputElement;
        } else {
            return new Object[0];
        }
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if ( !(parentElement instanceof DataNode)){
            return new Object[0];
        }
        DataNode dataNode = (DataNode) parentElement;
        // toArray copies the list, so rows added afterwards are not in the returned array.
        return dataNode.getChildren().toArray();
    }

    @Override
    public Object getParent(Object element) {
        if ( element instanceof IndexTarget ){
            // populateChildren passes the owning DataNode as the first constructor argument of
            // each IndexTarget.
            return ((IndexTarget)element).getTarget();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasChildren(Object element) {
        if ( element instanceof DataNode ){
            return (((DataNode)element).getChildren().size() > 0 );
        } else {
            return false;
        }
    }

}
