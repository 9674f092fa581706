/*
 * Asks for a field's new name and the documents to rename it in. open stores the field, its value
 * and the scope flags first, because open() builds the dialog and createFields reads them. Each
 * keystroke in the name text runs update, which calls validate. OK copies the trimmed name so
 * getFieldName can return it after the dialog is closed; before OK it is null.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.document.ArrayField;
import app.utils.document.FieldType;
import t3.utils.IdValidator;
import t3.utils.NodeVisitor;

/**
 * Asks for the new name of a field and the documents to rename it in.
 */
public class RenameFieldDialog extends FieldDialog {

    private ArrayField parent;
    private String name;
    private String valueText;
    private boolean columnScopes;
    private boolean allowScope;
    private Text nameText;
    private String fieldName;

    public RenameFieldDialog(Shell shell, NodeVisitor visitor) {
        super(shell, visitor);
        setTitle("Rename Field");
    }

    public int open(ArrayField parent, String name, Object value, FieldType type, boolean columnScopes, boolean allowScope) {
        this.parent = parent;
        this.name = name;
        // A list value shows only its type's description, not its formatted contents.
        this.valueText = value instanceof java.util.List ? type.getDescription() : visitor.formatValue(value);
        this.columnScopes = columnScopes;
        this.allowScope = allowScope;
        return open();
    }

    @Override
    protected void createFields(Composite area) {
        label(area, "Field:");
        // A field whose parent has no parent of its own shows just its name; deeper fields get the
        // parent's path, a dot and the name.
        label(area, parent.getParent() == null ? name : parent.getPath() + "." + name);
        label(area, "Value:");
        label(area, IdValidator.truncate(valueText, 60));
        nameText = text(area, "New name:", name, false);
        scopeCombo(area, columnScopes, allowScope);
    }

    @Override
    protected String validate() {
        String newName = nameText.getText().trim();
        // Surrounding blanks are ignored, so typing " a " for field "a" still asks for a new name.
        // Any other name goes through checkName, which rejects empty names, names containing '.'
        // and names starting with '$'.
        return newName.equals(name) ? "Enter a new name." : checkName(newName);
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed closes the dialog and its text widget.
        fieldName = nameText.getText().trim();
        super.okPressed();
    }

    public String getFieldName() {
        return fieldName;
    }
}
