/*
 * Picks a type from a drop-down of the selectable types and keeps it in a node with an empty name
 * and no value. The editor has no texts, so its validity check always passes, and a pick commits
 * the type into the node through changed.
 */
package t3.eldanex.mongodb.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.ControlFactory;

/**
 * Picks the type that the type operators test.
 */
final class TypedValueEditor extends ValueEditor {

    private final Combo types;
    private final DocumentNode field;

    static TypedValueEditor create(Composite parent, FieldType type, QueryEditor queryEditor) {
        TypedValueEditor editor = new TypedValueEditor(parent, type, queryEditor);
        editor.init();
        return editor;
    }

    TypedValueEditor(Composite parent, FieldType type, QueryEditor queryEditor) {
        super(parent, type, queryEditor);
        setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        // The node holds only the type, and getField returns it because the base list of fields
        // stays empty.
        field = new DocumentNode("", type);
        types = ControlFactory.DROP_DOWN.create(this);
        for (FieldType choice : FieldType.getSelectableTypes()) {
            types.add(choice.getDescription());
        }
        types.setText(type.getDescription());
        types.addListener(SWT.Selection, e -> {
            // Maps the shown description back to a type, and changed then commits it into the
            // node.
            this.type = FieldType.fromString(types.getText());
            changed();
        });
    }

    @Override
    DocumentNode getField() {
        return field;
    }

    @Override
    void refresh() {
        type = field.getType();
        types.setText(type.getDescription());
    }

    @Override
    void commit() {
        field.setType(type);
    }
}
