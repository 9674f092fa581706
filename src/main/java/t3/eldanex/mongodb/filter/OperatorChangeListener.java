package t3.eldanex.mongodb.filter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Gives a rule the value editor of the operator picked in its operator box.
 */
final class OperatorChangeListener extends SelectionAdapter {

    private final FieldRuleEditor rule;

    OperatorChangeListener(FieldRuleEditor rule) {
        this.rule = rule;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        rule.refreshOperator();
        rule.owner.getQueryEditor().relayout();
        rule.owner.getQueryEditor().fieldChanged();
    }
}
