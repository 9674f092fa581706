package t3.utils.docsview.editor.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.utils.document.FieldType;
import t3.utils.text.TextRenderer;

/**
 * Edits a value of one type as text; the model holds the value the text reads as, or an error
 * message when it reads as none.
 */
public class FieldEditor {
    private final Text text;
    private final Model model = new Model();
    private final List<Runnable> validationListeners = new ArrayList<>();

    public FieldEditor(Composite parent, FieldType type) {
        text = new Text(parent, SWT.BORDER | SWT.SINGLE);
        text.addModifyListener(e -> {
            model.value = new TextRenderer().convert(FieldType.STRING, text.getText(), type);
            model.errorMessage = model.value == null ? "Not a valid " + type.getDescription() + " value" : null;
            validationListeners.forEach(Runnable::run);
        });
    }

    public Model getModel() {
        return model;
    }

    public Text getText() {
        return text;
    }

    public void setValue(Object value) {
        text.setText(Objects.toString(new TextRenderer().convert(FieldType.UNKNOWN, value, FieldType.STRING), ""));
        if (value != null) {
            model.value = value;
            model.errorMessage = null;
        }
    }

    public void addValidationListener(Runnable listener) {
        validationListeners.add(listener);
    }

    public void setLayoutData(Object layoutData) {
        text.setLayoutData(layoutData);
    }

    public void dispose() {
        text.dispose();
    }

    /** The edited value and what is wrong with the text, if anything. */
    public static class Model {
        private Object value;
        private String errorMessage;

        public Object getValue() {
            return value;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
