package t3.eldanex.mongodb.filter;

import java.util.Map;

import t3.utils.state.Options;
import t3.utils.state.State;
import t3.utils.state.Stateful;

/**
 * The saved state of a query builder's rule: its field, operator and include box, and its value
 * editor.
 */
public class RuleSnapshot extends State {

    public RuleSnapshot() {
    }

    public RuleSnapshot(Map data) {
        super(data);
    }

    @Override
    public int getSchemaVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "FieldRule";
    }

    void setEditor(ValueEditor editor) {
        applyBinding("editor", editor);
    }

    /** The rule in the "parent" option, of the "container" option's builder. */
    @Override
    public Stateful createBinding(Options options) {
        return new FieldRuleEditor(this, options);
    }
}
