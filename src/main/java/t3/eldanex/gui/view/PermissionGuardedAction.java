/*
 * Makes an action run its inherited behaviour only when the feature guard allows the SQL query
 * feature for the action's shell.
 */
package t3.eldanex.gui.view;

import org.eclipse.swt.widgets.Composite;

import t3.utils.events.context.EventContext;

class PermissionGuardedAction extends t3.utils.action.swt.ActionBase {
    final SqlQueryView owner;

    PermissionGuardedAction(SqlQueryView                     owner,
                            Composite                     parent,
                            t3.utils.action.swt.ActionSupport.Config permission) {
        super(parent, permission);
        this.owner = owner;
    }

    @Override
    public void perform(EventContext context, t3.utils.action.TargetType explicitType) {
        // When the guard refuses, the action returns without calling the base, so nothing is
        // performed.
        if (!t3.utils.FeatureGuard.allows(this.getShell(), t3.utils.Feature.SQL_QUERY)) {
            return;
        }
        super.perform(context, explicitType);
    }
}
