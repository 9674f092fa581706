package t3.eldanex.mongodb.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;

/**
 * Keeps a rule's field box offering the field names of the documents shown now.
 */
final class FieldInputContext {

    private FieldInputContext() {
    }

    static void install(Combo fieldBox, FieldRuleEditor rule) {
        fieldBox.addListener(SWT.FocusIn, e -> rule.refreshItems());
    }
}
