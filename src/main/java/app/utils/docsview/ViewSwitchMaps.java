/*
 * Assigns case numbers 1, 2 and 3 to the tree, table and JSON constants of ViewType and
 * DocumentViewMode, indexed by ordinal; any other constant keeps 0.
 */
package app.utils.docsview;

import t3.utils.settings.view.ViewType;

// Ordinal lookup tables for switches over the view enums
class ViewSwitchMaps {

    static final int[] VIEW_MODE_ORDINALS;
    static final int[] VIEW_TYPE_ORDINALS = new int[ViewType.values().length];

    static {
        // Each assignment is guarded on its own, so a missing constant loses only its own entry.
        try {
            VIEW_TYPE_ORDINALS[ViewType.TREE_VIEW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            VIEW_TYPE_ORDINALS[ViewType.TABLE_VIEW.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            VIEW_TYPE_ORDINALS[ViewType.JSON_VIEW.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Sized from DocumentViewMode.values(), so there is one slot for each constant.
        VIEW_MODE_ORDINALS = new int[DocumentViewMode.values().length];
        try {
            VIEW_MODE_ORDINALS[DocumentViewMode.TREE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            VIEW_MODE_ORDINALS[DocumentViewMode.TABLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            VIEW_MODE_ORDINALS[DocumentViewMode.JSON.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

}
