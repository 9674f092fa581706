package app.utils.docsview;

import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import app.utils.document.DocumentModel;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.core.edit.EditHandler;
import t3.utils.NodeVisitor;

/**
 * A read-only tree of documents that are shown, not loaded: the base of the panes that show
 * documents beside other documents. The owner builds the tree by {@link #createTreeView} once the
 * pane exists, then hands it documents by {@link #setItems}.
 */
public abstract class DocumentViewBase extends Composite implements TreeViewHost {
    protected final ViewMode session;
    protected final TreeViewHost host = this;
    protected final NodeVisitor labelSource;
    protected final DocumentsViewListener listener;
    protected DocumentTreeView treeView;

    protected DocumentViewBase(Composite parent, ViewMode viewMode, DocumentsViewListener listener, NodeVisitor labelSource) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        this.session = viewMode;
        this.listener = listener;
        this.labelSource = labelSource;
    }

    protected abstract DocumentTreeView createTreeView(Composite parent, boolean editable, boolean lightweightRows, boolean virtual);

    public void setItems(Vector<DocumentRoot> items) {
        treeView.setDocument(new DocumentModel(this, null, new ArrayList<>(items), false));
    }

    public DocumentTreeView getView() {
        return treeView;
    }

    public DocumentTreeView getDocsView() {
        return treeView;
    }

    public TreeViewer getTreeViewer() {
        return treeView.getViewer();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void revealSelection() {
        treeView.getTree().showSelection();
    }

    /** Changes the shown node only; nothing is written. */
    @Override
    public void editNodeValue(DocumentNode node, FieldType type, Object value, EditHandler handler) {
        node.setType(type);
        node.setValue(value);
        treeView.updateNode(node);
    }

    /** Changes the shown node only; nothing is written. */
    @Override
    public void renameNode(DocumentNode node, String name) {
        node.setName(name);
        treeView.updateNode(node);
    }

    @Override
    public EditHandler getEditHandler() {
        return element -> false;
    }

    /**
     * The tree keeps its own expansion. A node's expanded flag marks the counterparts that a
     * comparison adds for one-sided fields, which container labels leave out of their counts.
     */
    @Override
    public void onExpand(DocumentNode node, TreeViewer viewer) {
    }

    @Override
    public void onCollapse(DocumentNode node, TreeViewer viewer) {
    }

    @Override
    public void onSelect() {
        revealSelection();
    }

    /** Copies the first selected node as shell text. */
    @Override
    public void copy(CopyMode mode) {
        Clipboard clipboard = new Clipboard(getDisplay());
        clipboard.setContents(new Object[] { treeView.getSelectedAsText() }, new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();
    }

    @Override
    public void reload() {
        treeView.refresh();
    }
}
