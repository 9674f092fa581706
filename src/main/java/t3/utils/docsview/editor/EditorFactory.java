package t3.utils.docsview.editor;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Makes the controls that edit values.
 */
public final class EditorFactory {

    private EditorFactory() {
    }

    /** A text for a value written in shell syntax, such as a query operator's document. */
    public static Text create(Composite parent) {
        Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
        text.setFont(JFaceResources.getTextFont());
        text.setMessage("{ $operator: value }");
        return text;
    }
}
