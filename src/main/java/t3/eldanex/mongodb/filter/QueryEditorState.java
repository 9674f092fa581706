package t3.eldanex.mongodb.filter;

import java.util.List;
import java.util.Map;

import t3.utils.state.Options;
import t3.utils.state.State;
import t3.utils.state.Stateful;

/**
 * The saved query builder of a view: the view's key and the builder's rules.
 */
public class QueryEditorState extends State {

    static final String TYPE = "QueryEditor";

    public QueryEditorState() {
    }

    public QueryEditorState(Map data) {
        super(data);
    }

    @Override
    public int getSchemaVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /** The builder with its saved rules, in the options of {@link QueryEditor#open}. */
    @Override
    public Stateful createBinding(Options options) {
        QueryEditor editor = new QueryEditor(options);
        for (Map row : (List<Map>) getValue("rows")) {
            FieldRuleEditor rule = (FieldRuleEditor) Stateful.instantiateFromMap(FieldRuleEditor.class, row,
                    new Options("parent", editor.rows, "container", editor));
            if (rule != null) {
                editor.add(rule, null);
            }
        }
        return editor;
    }
}
