/*
 * Asks the owning query builder to copy its rule; the builder rebuilds the copy from the rule's
 * saved state and inserts it directly below.
 */
package t3.eldanex.mongodb.filter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adds a copy of a rule under it.
 */
final class DuplicateListener extends SelectionAdapter {

    private final FieldRuleEditor rule;

    DuplicateListener(FieldRuleEditor rule) {
        this.rule = rule;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        rule.owner.getQueryEditor().duplicate(rule);
    }
}
