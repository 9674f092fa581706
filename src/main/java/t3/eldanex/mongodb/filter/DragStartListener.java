package t3.eldanex.mongodb.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Shows the move cursor on a rule's drag handle while the mouse button is down on it.
 */
final class DragStartListener extends MouseAdapter {

    private final FieldRuleEditor rule;

    DragStartListener(FieldRuleEditor rule) {
        this.rule = rule;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        rule.dragHandle.setCursor(rule.getDisplay().getSystemCursor(SWT.CURSOR_SIZEALL));
    }

    @Override
    public void mouseUp(MouseEvent e) {
        rule.dragHandle.setCursor(null);
    }
}
