package t3.utils.editor.controls;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

import t3.utils.editor.EditorMode;

/**
 * A multi-line code editor (JSON of queries, validators and options) on a StyledText.
 */
public class CodeEditor extends StyledText {

    private final Document document = new Document();

    /**
     * @param features the caller's editor feature bits; this plain editor has no optional parts
     */
    public CodeEditor(Composite parent, int style, EditorMode mode, int features) {
        super(parent, style | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        if (mode == EditorMode.JAVA_JSON) {
            setFont(JFaceResources.getTextFont());
            setTabs(2);
        }
    }

    public Document getDocument() {
        return document;
    }

    /** Selects from..to (a caret alone when equal) and scrolls it into view */
    public void setCursor(int from, int to) {
        int length = getCharCount();
        setSelection(Math.min(from, length), Math.min(to, length));
        showSelection();
    }

    /** The editor's text as a document */
    public final class Document {

        public void set(String text) {
            setText(text);
        }
    }
}
