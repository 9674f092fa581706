/*
 * Restores a rule's value editor from its saved kind, value type and texts. The kind picks the
 * class, the type name goes back through FieldType.valueOf, and the saved texts are set into the
 * new texts by position.
 */
package t3.eldanex.mongodb.filter;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

import app.utils.document.FieldType;
import t3.utils.docsview.editor.EditorFactory;
import t3.utils.state.Options;
import t3.utils.state.State;
import t3.utils.state.Stateful;

/**
 * The saved value editor of a rule: its kind, the type of its values and the texts.
 */
public class ValueEditorState extends State {

    public ValueEditorState() {
    }

    public ValueEditorState(Map data) {
        super(data);
    }

    @Override
    public int getSchemaVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "QueryValueEditor";
    }

    /** Builds the editor of the kind in the "parent" option, with its saved texts. */
    @Override
    public Stateful createBinding(Options options) {
        Composite parent = (Composite) options.getOption("parent");
        FieldRuleEditor rule = (FieldRuleEditor) options.getOption("rule");
        QueryEditor queryEditor = (QueryEditor) options.getOption("queryEditor");
        FieldType type = FieldType.valueOf((String) getValue("valueType"));
        // The kinds are the simple class names that createState saves, and any other kind,
        // TextValueEditor among them, becomes a text editor.
        ValueEditor editor = switch ((String) getValue("kind")) {
            case "EmptyValueEditor" -> new EmptyValueEditor(parent);
            case "TypedValueEditor" -> new TypedValueEditor(parent, type, queryEditor);
            case "RangeValueEditor" -> new RangeValueEditor(parent, rule, type, null, queryEditor);
            case "TextSearchEditor" -> new TextSearchEditor(parent, rule, "", queryEditor);
            // Only TextValueEditor saves "custom", and when it is missing or false the text is a
            // plain one.
            default -> new TextValueEditor(parent, rule, type, null, queryEditor,
                    Boolean.TRUE.equals(getValue("custom")) ? (t, c) -> EditorFactory.create(c) : null);
        };
        List<String> texts = (List<String>) getValue("texts");
        for (int i = 0; i < editor.texts.size(); i++) {
            // Setting a text fires its modify listener, so each restored value is committed to its
            // node as if it were typed.
            editor.texts.get(i).setText(texts.get(i));
        }
        return editor;
    }
}
