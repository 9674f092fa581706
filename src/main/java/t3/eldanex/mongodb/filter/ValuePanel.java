package t3.eldanex.mongodb.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The second line of a rule row: the value editor and the include check box.
 */
final class ValuePanel extends Composite {

    ValuePanel(FieldRuleEditor rule) {
        super(rule, SWT.NONE);
    }
}
