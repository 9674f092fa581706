/*
 * Ties state to the StaticDocumentsView that owns it, and reports a type string naming that view.
 */
package app.utils.docsview;

import t3.utils.state.StateBase;

class StaticDocumentsState extends StateBase {

    final StaticDocumentsView owner;

    StaticDocumentsState(StaticDocumentsView owner) {
        this.owner = owner;
    }

    @Override
    public String getType() {
        return "StaticDocumentsView";
    }
}
