package t3.utils.docsview.editor;

import org.eclipse.swt.widgets.Composite;

import app.utils.document.FieldType;
import t3.utils.docsview.editor.field.FieldEditor;
import t3.utils.text.TextRenderer;

/**
 * Makes the value editor that fits a field type.
 */
public final class EditorFactory {

    private EditorFactory() {
    }

    /**
     * A text editor for a scalar type that has a value; null for the others (objects, arrays,
     * null, unknown).
     */
    public static FieldEditor create(FieldType type, Composite parent) {
        TextRenderer renderer = new TextRenderer();
        return renderer.test("", type) && renderer.defaultValue(type) != null ? new FieldEditor(parent, type) : null;
    }
}
