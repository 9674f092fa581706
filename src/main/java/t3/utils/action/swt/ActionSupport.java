package t3.utils.action.swt;

import t3.utils.action.TargetType;
import t3.utils.events.context.EventContext;

/**
 * Parts of the actions of a view.
 */
public final class ActionSupport {

    private ActionSupport() {
    }

    /** The work an action does. */
    public interface Config {
        void perform(EventContext context, TargetType explicitType);
    }
}
