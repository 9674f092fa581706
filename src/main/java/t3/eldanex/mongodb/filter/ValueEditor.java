package t3.eldanex.mongodb.filter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.gui.theming.Theme;
import t3.utils.keys.KeyBindings;
import t3.utils.keys.KeyListeners;
import t3.utils.keys.KeyStrokes;
import t3.utils.state.Options;
import t3.utils.state.State;
import t3.utils.state.Stateful;
import t3.utils.swt.GridDataBuilder;
import t3.utils.text.TextRenderer;

/**
 * The value part of a rule row: texts that edit the operator's values, each kept in a field of
 * the editor's type. It is saved as a state of its own, which the row's state references.
 */
abstract class ValueEditor extends Composite implements Stateful {

    static final TextRenderer renderer = new TextRenderer();

    final QueryEditor queryEditor;
    FieldType type;
    /** The texts and the fields they edit, pair by pair. */
    final List<Text> texts = new ArrayList<>();
    final List<DocumentNode> fields = new ArrayList<>();

    ValueEditor(Composite parent, FieldType type, QueryEditor queryEditor) {
        super(parent, SWT.NONE);
        this.type = type;
        this.queryEditor = queryEditor;
    }

    /** The editor saved with the rule that is being restored; null when there is none. */
    static ValueEditor restore(Composite parent, FieldRuleEditor rule, QueryEditor queryEditor) {
        return (ValueEditor) Stateful.instantiateByKey(ValueEditor.class, "editor",
                new Options("parent", parent, "rule", rule, "queryEditor", queryEditor));
    }

    /** The types the texts edit; other values are edited as strings. */
    static FieldType editable(FieldType type) {
        return ValueEditorBase.supportedTypes.contains(type) ? type : FieldType.STRING;
    }

    /** Adds a text that edits the field; Enter in it runs the query. */
    Text addText(Text text, DocumentNode field) {
        texts.add(text);
        fields.add(field);
        text.setText(toText(field));
        text.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
        text.addModifyListener(e -> changed());
        KeyBindings keys = new KeyBindings();
        keys.on(KeyStrokes.confirm()).run(() -> queryEditor.runQuery());
        text.addKeyListener(KeyListeners.of(keys));
        return text;
    }

    DocumentNode getField() {
        return fields.isEmpty() ? null : fields.get(0);
    }

    /** Shows the values of the fields, in the type of the first. */
    void refresh() {
        if (!fields.isEmpty()) {
            type = editable(fields.get(0).getType());
        }
        for (int i = 0; i < texts.size(); i++) {
            texts.get(i).setText(toText(fields.get(i)));
        }
    }

    /** Keeps the values of the texts that read as the type in their fields. */
    void commit() {
        for (int i = 0; i < texts.size(); i++) {
            Object value = parse(texts.get(i).getText());
            if (value != null) {
                fields.get(i).setType(type);
                fields.get(i).setValue(value);
            }
        }
    }

    boolean isValid() {
        return texts.stream().allMatch(text -> parse(text.getText()) != null);
    }

    /** Drops the saved state before the editor is disposed. */
    void release() {
        removeState();
    }

    void applyTheme() {
        setBackground(getParent().getBackground());
    }

    /** After an edit: keeps the values, marks the texts that don't read, shows the filter and saves. */
    void changed() {
        commit();
        for (Text text : texts) {
            text.setForeground(parse(text.getText()) != null ? null
                    : Theme.getColor("error-foreground", getDisplay().getSystemColor(SWT.COLOR_RED)));
        }
        queryEditor.fieldChanged();
        captureState();
    }

    private Object parse(String text) {
        return renderer.convert(FieldType.STRING, text, type);
    }

    private static String toText(DocumentNode field) {
        Object text = renderer.convert(field.getType(), field.getValue(), FieldType.STRING);
        return text == null ? "" : text.toString();
    }

    @Override
    public State createState() {
        ValueEditorState state = new ValueEditorState();
        state.setValue("kind", getClass().getSimpleName());
        state.setValue("valueType", type.name());
        state.setValue("texts", new ArrayList<>(texts.stream().map(Text::getText).toList()));
        return state;
    }
}
