package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class TreeContentProvider implements ITreeContentProvider {

    /**
     * Only a DataNode array yields roots; any other input gives an empty tree.
     */
    @Override
    public Object[] getElements(Object arg0) {
        if ( arg0 instanceof DataNode[] ){
            return (DataNode[]) arg0;
        } else {
            return new Object[0];
        }
    }

    @Override
    public Object[] getChildren(Object arg0) {
        if ( !(arg0 instanceof DataNode)){
            return new Object[0];
        }
        DataNode dataNode = (DataNode) arg0;
        return dataNode.getChildren().toArray();
    }

    @Override
    public Object getParent(Object arg0) {
        // DataNodes return null here, so the viewer treats them as roots.
        if ( arg0 instanceof IndexTarget ){
            return ((IndexTarget)arg0).getTarget();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasChildren(Object arg0) {
        // Stays false until populateChildren has filled the list.
        if ( arg0 instanceof DataNode ){
            return (((DataNode)arg0).getChildren().size() > 0 );
        } else {
            return false;
        }
    }

}
