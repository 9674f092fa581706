/*
 * Edits the words of a MongoDB $text search in one plain text with no type button, and getQuery
 * turns the typed words into the condition.
 */
package t3.eldanex.mongodb.filter;

import org.eclipse.swt.widgets.Composite;

import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.ControlFactory;

/**
 * The words of a search in the collection's text index.
 */
final class TextSearchEditor extends ValueEditor {

    static TextSearchEditor create(Composite parent, FieldRuleEditor rule, Object value, QueryEditor queryEditor) {
        TextSearchEditor editor = new TextSearchEditor(parent, rule, value, queryEditor);
        editor.init();
        return editor;
    }

    TextSearchEditor(Composite parent, FieldRuleEditor rule, Object value, QueryEditor queryEditor) {
        // The type is fixed to strings, since this class extends ValueEditor directly and never
        // gets the type button.
        super(parent, FieldType.STRING, queryEditor);
        setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        addText(ControlFactory.TEXT.create(this), new DocumentNode(rule.getText(), FieldType.STRING, value)).setMessage("words to search for");
    }

    /** The $text condition with the words. */
    String getQuery() {
        // Reads the text itself rather than the node, and names no field, because $text searches
        // the collection's text index.
        return "$text: { $search: " + renderer.formatValue(texts.get(0).getText()) + " }";
    }
}
