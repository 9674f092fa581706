package t3.eldanex.mongodb.filter;

import org.eclipse.swt.widgets.Composite;

import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.state.State;
import t3.utils.swt.ControlFactory;

/**
 * Edits one value in a text: typed for comparisons, plain text for the text and list operators,
 * shell syntax for a custom condition.
 */
final class TextValueEditor extends ValueEditorBase {

    /** Whether the text is the factory's rather than a plain one. */
    private final boolean custom;

    static TextValueEditor create(Composite parent, FieldRuleEditor rule, FieldType type, Object value,
            QueryEditor queryEditor, ValueEditorFactory factory) {
        TextValueEditor editor = new TextValueEditor(parent, rule, type, value, queryEditor, factory);
        editor.init();
        return editor;
    }

    TextValueEditor(Composite parent, FieldRuleEditor rule, FieldType type, Object value, QueryEditor queryEditor,
            ValueEditorFactory factory) {
        super(parent, type, queryEditor);
        custom = factory != null;
        ValueEditorFactory make = custom ? factory : (t, c) -> ControlFactory.TEXT.create(c);
        addText(make.create(this.type, this), new DocumentNode(rule.getText(), type, value));
        addButton();
    }

    @Override
    public State createState() {
        State state = super.createState();
        state.setValue("custom", custom);
        return state;
    }
}
