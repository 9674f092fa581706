package app.utils.docsview;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.widgets.Table;

/**
 * A table viewer over a table of documents or fields, with the manager of its focused cell once
 * cells are edited in place.
 */
public class DocumentTableViewer extends TableViewer {

    private TableViewerFocusCellManager focusCellManager;

    public DocumentTableViewer(Table table) {
        super(table);
    }

    public void attachFocusCellManager(TableViewerFocusCellManager focusCellManager) {
        this.focusCellManager = focusCellManager;
    }
}
