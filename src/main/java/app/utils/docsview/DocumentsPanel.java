package app.utils.docsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import app.utils.document.DocumentModel;

/**
 * The results part of a documents view; it shows the documents as a tree.
 */
public class DocumentsPanel extends Composite {

    private final DocumentTreeView treeView;

    DocumentsPanel(Composite parent, ViewMode viewMode, DocumentsViewBase view) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        treeView = new DocumentTreeView(this, viewMode, view, view.labelSource, true, false, false);
    }

    public DocumentTreeView getTreeView() {
        return treeView;
    }

    void setDocuments(DocumentModel documents) {
        treeView.setDocument(documents);
    }

    /** The documents of the selected nodes, each once. */
    public List getSelectedDocuments() {
        return treeView.getSelectedDocuments();
    }

    void refresh() {
        treeView.refresh();
    }
}
