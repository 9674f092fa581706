/*
 * Fills the value part of a rule whose operator takes no value, showing only a "(no value)" label
 * with no margins.
 */
package t3.eldanex.mongodb.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.document.FieldType;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The value part of an operator that takes no value, such as "exists".
 */
final class EmptyValueEditor extends ValueEditor {

    /**
     * Built through create so that init runs after the constructor has finished.
     */
    static EmptyValueEditor create(Composite parent) {
        EmptyValueEditor editor = new EmptyValueEditor(parent);
        editor.init();
        return editor;
    }

    EmptyValueEditor(Composite parent) {
        super(parent, FieldType.STRING, null);
        setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        new Label(this, SWT.NONE).setText("(no value)");
    }
}
