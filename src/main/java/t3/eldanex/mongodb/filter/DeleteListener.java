/*
 * Removes its rule through the owning query builder, which disposes the rule's widgets, releases
 * its value editor and drops its saved state.
 */
package t3.eldanex.mongodb.filter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Removes a rule from its builder.
 */
final class DeleteListener extends SelectionAdapter {

    private final FieldRuleEditor rule;

    DeleteListener(FieldRuleEditor rule) {
        this.rule = rule;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        rule.owner.getQueryEditor().remove(rule);
    }
}
