/*
 * Labels CollectionInfo rows for CollectionSelectionPanel as the name and location joined by "@";
 * a collection with no source shows "None".
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.eldanex.gui.pipeline.CollectionInfo;

class EndpointLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        CollectionInfo info = (CollectionInfo)element;
        // For example, name "orders" and location "db1" give "orders@db1".
        return info.getSource() == null ? "None" : info.getName() + "@" + info.getLocation();
    }

    EndpointLabelProvider(CollectionSelectionPanel panel) {
        this.panel = panel;
    }

    final CollectionSelectionPanel panel;
}
