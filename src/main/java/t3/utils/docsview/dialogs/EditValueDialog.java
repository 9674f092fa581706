/*
 * Collects a replacement type and value for an existing field. open takes the field's parent,
 * name, current value and type plus the scope flags, and createFields fills the form from them.
 * okPressed stores the chosen type, the overwrite choice and the parsed value for the caller to
 * read. Only the value text is validated; the type choice and the checkbox are taken as they are.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.NodeVisitor;

/**
 * Asks for the new type and value of a field, and the documents to set it in.
 */
public class EditValueDialog extends FieldDialog {

    private DocumentNode parent;
    private String name;
    private Object initialValue;
    private FieldType initialType;
    private boolean columnScopes;
    private boolean allowScope;
    private Combo typeCombo;
    private Text valueText;
    private Button overwriteButton;
    private FieldType fieldType;
    private Object value;
    private boolean overwrite;

    public EditValueDialog(Shell shell, NodeVisitor visitor) {
        super(shell, visitor);
        setTitle("Edit Value");
    }

    public int open(DocumentNode parent, String name, Object value, FieldType type, boolean columnScopes, boolean allowScope) {
        this.parent = parent;
        this.name = name;
        this.initialValue = value;
        this.initialType = type;
        this.columnScopes = columnScopes;
        this.allowScope = allowScope;
        return open();
    }

    @Override
    protected void createFields(Composite area) {
        label(area, "Field:");
        // A field whose parent has no parent shows just its name; otherwise the parent's path is
        // put in front, so parent path "address" and name "city" show "address.city".
        label(area, parent.getParent() == null ? name : parent.getPath() + "." + name);
        typeCombo = typeCombo(area, initialType);
        valueText = text(area, "Value:", textOf(initialValue), true);
        scopeCombo(area, columnScopes, allowScope);
        overwriteButton = new Button(area, SWT.CHECK);
        overwriteButton.setText("Where the parent is not an object, overwrite it");
        // The checkbox spans two columns of the area's grid layout and is enabled only when
        // allowScope is true.
        overwriteButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        overwriteButton.setEnabled(allowScope);
    }

    @Override
    protected String validate() {
        return checkValue(valueText.getText(), typeOf(typeCombo));
    }

    @Override
    protected void okPressed() {
        fieldType = typeOf(typeCombo);
        // The checkbox and the type are read before parsing, so they are updated even when the
        // parse fails and the method returns early.
        overwrite = overwriteButton.getSelection();
        try {
            value = parseValue(valueText.getText(), fieldType);
        } catch (Exception e) {
            return;
        }
        super.okPressed();
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public Object getValue() {
        return value;
    }

    public boolean isOverwrite() {
        return overwrite;
    }
}
