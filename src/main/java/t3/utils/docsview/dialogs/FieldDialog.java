package t3.utils.docsview.dialogs;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.docsview.DocumentScope;
import app.utils.document.FieldType;
import t3.security.actions.ActionOptions;
import t3.utils.NodeVisitor;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.ShellJsonParser;
import t3.utils.parsing.JsonParseException;
import t3.utils.text.TextRenderer;

/**
 * Base of the dialogs that change fields: a two-column form, a problem line, and an OK button
 * that only a valid form on a writable collection enables.
 */
public abstract class FieldDialog extends t3.utils.gui.dialogs.TitledDialog {

    private static final String[] SCOPE_LABELS = { "Current document", "Documents of the query",
            "Documents of the query that have the field", "Documents of the query without the field", "All documents",
            "All documents that have the field", "All documents without the field" };

    protected final NodeVisitor visitor;
    protected ActionOptions options = new ActionOptions();
    private Label problem;
    private Combo scopeCombo;
    private List<DocumentScope> scopes;
    private DocumentScope scope = DocumentScope.CURRENT_DOCUMENT;

    protected FieldDialog(Shell shell, NodeVisitor visitor) {
        super(shell);
        this.visitor = visitor;
    }

    public void setConnection(ActionOptions options) {
        this.options = options;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        ((GridLayout) area.getLayout()).numColumns = 2;
        createFields(area);
        problem = new Label(area, SWT.WRAP);
        problem.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        return area;
    }

    protected abstract void createFields(Composite area);

    /** What is wrong with the form, or null when it may be saved. */
    protected abstract String validate();

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        update();
    }

    /** Shows the form's problem and enables OK when there is none. */
    protected void update() {
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok == null) {
            return;
        }
        String message = options.isAllowed() ? validate() : "You may not change the documents of this collection.";
        problem.setText(message == null ? "" : message);
        ok.setEnabled(message == null);
        problem.getParent().layout();
    }

    protected Label label(Composite area, String text) {
        Label label = new Label(area, SWT.NONE);
        label.setText(text);
        return label;
    }

    protected Text text(Composite area, String label, String value, boolean multiLine) {
        label(area, label).setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        Text text = new Text(area, SWT.BORDER | (multiLine ? SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.SINGLE));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, multiLine);
        data.widthHint = 380;
        data.heightHint = multiLine ? 90 : SWT.DEFAULT;
        text.setLayoutData(data);
        text.setText(value == null ? "" : value);
        text.addModifyListener(e -> update());
        return text;
    }

    protected Combo typeCombo(Composite area, FieldType selected) {
        label(area, "Type:");
        Combo combo = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
        FieldType[] types = FieldType.getSelectableTypes();
        for (FieldType type : types) {
            combo.add(type.getDescription());
        }
        combo.select(Math.max(0, Arrays.asList(types).indexOf(selected)));
        combo.addListener(SWT.Selection, e -> update());
        return combo;
    }

    protected static FieldType typeOf(Combo combo) {
        return FieldType.getSelectableTypes()[combo.getSelectionIndex()];
    }

    /**
     * The scope choice: without allowScope only the current document; with columnScopes also
     * the choices by the presence of the field.
     */
    protected void scopeCombo(Composite area, boolean columnScopes, boolean allowScope) {
        label(area, "Apply to:");
        scopeCombo = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
        scopes = Arrays.stream(DocumentScope.values())
                .filter(s -> allowScope && (columnScopes || !s.name().contains("_WITH_")) || s == DocumentScope.CURRENT_DOCUMENT)
                .toList();
        scopes.forEach(s -> scopeCombo.add(SCOPE_LABELS[s.ordinal()]));
        scopeCombo.select(0);
        scopeCombo.setEnabled(scopes.size() > 1);
        scopeCombo.addListener(SWT.Selection, e -> scope = scopes.get(scopeCombo.getSelectionIndex()));
    }

    public DocumentScope getScope() {
        return scope;
    }

    /** A name a new or renamed field may take. */
    protected static String checkName(String name) {
        if (name.isEmpty()) {
            return "Enter a field name.";
        }
        return name.contains(".") || name.startsWith("$") ? "A field name may not contain '.' or start with '$'." : null;
    }

    /** The text of a value as the value field shows it. */
    protected String textOf(Object value) {
        return value instanceof String ? (String) value : new TextRenderer(t3.utils.format.FormatterFactory.createIndent()).render(value);
    }

    /**
     * A value of the given type from its text: strings as typed, other values in shell syntax
     * (5, ObjectId("..."), { a: 1 }) or as text the type can be read from.
     */
    public static Object parseValue(String text, FieldType type) throws JsonParseException {
        if (type == FieldType.STRING) {
            return text;
        }
        Object parsed;
        try {
            parsed = DocumentConverter.toValue(new ShellJsonParser().parseDocumentSimple("{v:" + text + "\n}", false).getChild("v"));
        } catch (JsonParseException e) {
            if (type == FieldType.OBJECT || type == FieldType.ARRAY) {
                throw e;
            }
            parsed = text.trim();
        }
        Object value = new TextRenderer().convert(DocumentConverter.typeOf(parsed), parsed, type);
        if (value == null && type != FieldType.NULL) {
            throw new IllegalArgumentException("Not a value of type " + type.getDescription() + ": " + text);
        }
        return value;
    }

    /** The problem of a value's text, null when it is a value of the type. */
    protected static String checkValue(String text, FieldType type) {
        try {
            parseValue(text, type);
            return null;
        } catch (JsonParseException e) {
            return "Invalid value: " + e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }
}
