/*
 * Collects the type and value of a new array element. The caller opens the dialog through
 * validatePath, and the form shows the array path with a type choice preset to the constructor's
 * type. On OK, the value text is parsed into a typed value, which the caller reads from the
 * getters afterwards.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.document.FieldType;
import t3.security.actions.ActionOptions;
import t3.utils.NodeVisitor;

/**
 * Asks for the type and value of an element to append to an array.
 */
public class AddElementDialog extends FieldDialog {

    private final FieldType initialType;
    private String path;
    private Combo typeCombo;
    private Text valueText;
    private FieldType fieldType;
    private Object value;

    public AddElementDialog(Shell shell, NodeVisitor visitor, FieldType type, ActionOptions options) {
        super(shell, visitor);
        this.initialType = type;
        setConnection(options);
        setTitle("Add Element");
    }

    /** Opens the dialog for the array at this path. */
    public int validatePath(String path) {
        // The path must be stored before open, because createFields reads it to label the array.
        this.path = path;
        return open();
    }

    @Override
    protected void createFields(Composite area) {
        label(area, "Array:");
        label(area, path);
        typeCombo = typeCombo(area, initialType);
        valueText = text(area, "Value:", "", true);
    }

    @Override
    protected String validate() {
        return checkValue(valueText.getText(), typeOf(typeCombo));
    }

    @Override
    protected void okPressed() {
        fieldType = typeOf(typeCombo);
        try {
            // If parsing throws, the method returns without calling super.okPressed, so value
            // keeps its earlier content while fieldType is already updated.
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
}
