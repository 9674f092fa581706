package t3.utils.docsview.tableview;

import t3.utils.gui.Breadcrumb;

/**
 * A level on the path to the shown level; choosing it goes back to it.
 */
class PathNode implements Breadcrumb {

    private final TableDataSource shown;
    private final TableDataSource level;

    PathNode(TableDataSource shown, TableDataSource level) {
        this.shown = shown;
        this.level = level;
    }

    @Override
    public String getText() {
        return level.getLabel();
    }

    @Override
    public Object getTarget() {
        return level == shown ? null : level;
    }
}
