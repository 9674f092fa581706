package t3.utils.docsview.tableview;

import app.utils.docsview.FieldDescriptor;
import t3.utils.gui.Breadcrumb;

/**
 * A field on the path from the shown level to the focused column.
 */
class ExtraColumn implements Breadcrumb {

    private final TableDataSource level;
    private final FieldDescriptor field;

    ExtraColumn(TableDataSource level, FieldDescriptor field) {
        this.level = level;
        this.field = field;
    }

    @Override
    public String getText() {
        return field.getName();
    }

    @Override
    public Object getTarget() {
        return null;
    }

    @Override
    public String toString() {
        return level.getLabel() + ">" + field.getName();
    }
}
