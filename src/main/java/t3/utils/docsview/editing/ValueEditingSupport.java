/*
 * Lets the value column edit leaf values as text. getValue and setValue share textOf, so text the
 * user left unchanged is detected and nothing is written. Changed text is parsed as the node's own
 * field type and handed to the view. Text that fails to parse shows an error dialog instead.
 */
package t3.utils.docsview.editing;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;

import app.utils.docsview.DocumentTreeView;
import app.utils.document.ContainerNode;
import app.utils.document.DocumentNode;
import t3.utils.NodeVisitor;
import t3.utils.docsview.dialogs.EditValueDialog;
import t3.utils.gui.dialogs.Dialogs;

/**
 * Edits a value in place (F2 on the value column); the text keeps the field's type.
 */
public class ValueEditingSupport extends EditingSupport {

    private final DocumentTreeView view;
    private final NodeVisitor labelSource;

    public ValueEditingSupport(DocumentTreeView view, NodeVisitor labelSource) {
        super(view.getViewer());
        this.view = view;
        this.labelSource = labelSource;
    }

    @Override
    protected boolean canEdit(Object element) {
        // Container nodes are never edited as text here.
        return element instanceof DocumentNode node && !(node instanceof ContainerNode)
                && view.getProvider().canEdit(element);
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return new TextCellEditor(view.getTree());
    }

    @Override
    protected Object getValue(Object element) {
        return textOf((DocumentNode) element);
    }

    private String textOf(DocumentNode node) {
        // Strings appear as stored, without quotes; other values appear in the label source's
        // formatted form.
        return node.getValue() instanceof String ? (String) node.getValue() : labelSource.formatValue(node.getValue());
    }

    @Override
    protected void setValue(Object element, Object value) {
        DocumentNode node = (DocumentNode) element;
        // Compared with the same text getValue produced, so a cell left untouched makes no edit.
        if (value.equals(textOf(node))) {
            return;
        }
        try {
            // The node's type is both the type the text is parsed as and the type passed to the
            // view. The text is therefore read as that type, whatever its syntax suggests, and
            // text that reads as no value of that type fails.
            view.editNodeValue(node, node.getFieldType(), EditValueDialog.parseValue((String) value, node.getFieldType()), view.getProvider());
        } catch (Exception e) {
            // Catches parse failures and failures of the edit itself alike.
            Dialogs.showError(view.getShell(), "Edit Value", "'" + value + "' is not a valid " + node.getFieldType() + ": " + e.getMessage());
        }
    }
}
