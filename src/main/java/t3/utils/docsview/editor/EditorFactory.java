package t3.utils.docsview.editor;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.utils.document.FieldType;
import t3.utils.docsview.editor.field.FieldEditor;
import t3.utils.text.TextRenderer;

/**
 * Makes the controls that edit values: the value editor that fits a field type, and a text for a
 * value written in shell syntax.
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

    /** A text for a value written in shell syntax, such as a query operator's document. */
    public static Text create(Composite parent) {
        Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
        text.setFont(JFaceResources.getTextFont());
        text.setMessage("{ $operator: value }");
        return text;
    }
}
