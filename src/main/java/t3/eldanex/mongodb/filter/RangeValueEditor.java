/*
 * Edits a range as two texts, a lower bound then an upper bound, each keeping its value in its own
 * node named after the rule's field, with one type button after them that sets the type of both.
 */
package t3.eldanex.mongodb.filter;

import org.eclipse.swt.widgets.Composite;

import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.swt.ControlFactory;

/**
 * Edits the lower and the upper bound of a range.
 */
final class RangeValueEditor extends ValueEditorBase {

    /** The value is the lower bound, or both bounds as {lower, upper}. */
    static RangeValueEditor create(Composite parent, FieldRuleEditor rule, FieldType type, Object value, QueryEditor queryEditor) {
        RangeValueEditor editor = new RangeValueEditor(parent, rule, type, value, queryEditor);
        editor.init();
        return editor;
    }

    RangeValueEditor(Composite parent, FieldRuleEditor rule, FieldType type, Object value, QueryEditor queryEditor) {
        super(parent, type, queryEditor);
        // A lone value becomes the lower bound with a null upper one, so 5 gives {5, null}.
        Object[] bounds = value instanceof Object[] both ? both : new Object[] { value, null };
        addText(ControlFactory.TEXT.create(this), new DocumentNode(rule.getText(), type, bounds[0])).setMessage("from");
        addText(ControlFactory.TEXT.create(this), new DocumentNode(rule.getText(), type, bounds[1])).setMessage("to");
        // Comes after both texts, so the grid gets three columns.
        addButton();
    }

    /**
     * The node of the second text, the upper bound.
     */
    DocumentNode getUpperField() {
        return fields.get(1);
    }
}
