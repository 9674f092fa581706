/*
 * Collects a new field for an object. The caller must use open with the target object, since
 * createFields and validate read it. After OK, the caller reads the trimmed name, the type and the
 * parsed value from the getters. Validation rejects a name the object already has before the
 * general name and value checks run.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.document.ArrayField;
import app.utils.document.FieldType;
import t3.utils.NodeVisitor;

/**
 * Asks for the name, type and value of a new field of an object, and the documents to add it to.
 */
public class AddFieldDialog extends FieldDialog {

    private ArrayField object;
    private boolean disableScope;
    private boolean rootObject;
    private Text nameText;
    private Combo typeCombo;
    private Text valueText;
    private String fieldName;
    private FieldType fieldType;
    private Object value;

    public AddFieldDialog(Shell shell, NodeVisitor visitor) {
        super(shell, visitor);
        setTitle("Add Field");
    }

    public int open(ArrayField object, boolean disableScope, boolean rootObject) {
        this.object = object;
        this.disableScope = disableScope;
        this.rootObject = rootObject;
        return open();
    }

    @Override
    protected void createFields(Composite area) {
        label(area, "Add to:");
        // A root object, or one with no parent, is shown as the document rather than by its path.
        label(area, rootObject || object.getParent() == null ? "the document" : object.getPath());
        nameText = text(area, "Name:", "", false);
        typeCombo = typeCombo(area, FieldType.STRING);
        valueText = text(area, "Value:", "", true);
        scopeCombo(area, false, !disableScope);
    }

    @Override
    protected String validate() {
        // The name is trimmed here and again in okPressed, so " a " is both checked and stored as
        // "a".
        String name = nameText.getText().trim();
        if (object.hasField(name)) {
            return "The object already has a field '" + name + "'.";
        }
        String problem = checkName(name);
        return problem != null ? problem : checkValue(valueText.getText(), typeOf(typeCombo));
    }

    @Override
    protected void okPressed() {
        fieldName = nameText.getText().trim();
        fieldType = typeOf(typeCombo);
        try {
            // A parse failure returns before super.okPressed, leaving the earlier value while
            // fieldName and fieldType already hold the new input.
            value = parseValue(valueText.getText(), fieldType);
        } catch (Exception e) {
            return;
        }
        super.okPressed();
    }

    public String getFieldName() {
        return fieldName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public Object getValue() {
        return value;
    }
}
