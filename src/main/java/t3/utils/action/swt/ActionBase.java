/*
 * Wraps a parent composite and an ActionSupport.Config: perform passes the context and explicit
 * target type straight on to the config, and getShell asks the parent composite for its shell on
 * every call.
 */
package t3.utils.action.swt;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.action.TargetType;
import t3.utils.events.context.EventContext;

/**
 * An action of a view: does its configured work on the context.
 */
public class ActionBase {

    private final Composite parent;
    private final ActionSupport.Config config;

    public ActionBase(Composite parent, ActionSupport.Config config) {
        this.parent = parent;
        this.config = config;
    }

    public Shell getShell() {
        return parent.getShell();
    }

    public void perform(EventContext context, TargetType explicitType) {
        config.perform(context, explicitType);
    }
}
