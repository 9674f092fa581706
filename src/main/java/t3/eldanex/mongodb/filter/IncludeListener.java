package t3.eldanex.mongodb.filter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Takes a rule into the filter or out of it, as its include box says.
 */
final class IncludeListener extends SelectionAdapter {

    private final FieldRuleEditor rule;

    IncludeListener(FieldRuleEditor rule) {
        this.rule = rule;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        rule.updateEnabled();
        rule.owner.getQueryEditor().fieldChanged();
    }
}
