package t3.eldanex.mongodb.filter;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.utils.document.FieldType;

/**
 * Makes the text that edits a value of the type.
 */
@FunctionalInterface
interface ValueEditorFactory {

    Text create(FieldType type, Composite parent);
}
