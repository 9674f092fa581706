/*
 * Lists, for each gated feature, the editions that enable it; AppInfo.hasFeature checks whether
 * the running edition is in that list, so the free edition, named by no constant here, enables
 * none.
 */
package t3.utils;

import java.util.List;

/**
 * The features that only some editions enable.
 */
public enum AppFeature {
    SCHEMA_EXPLORER(Edition.PROFESSIONAL, Edition.ENTERPRISE),
    RESCHEMA(Edition.ENTERPRISE),
    COMPARE_AND_SYNC(Edition.ENTERPRISE),
    CURRENT_OPERATIONS(Edition.PROFESSIONAL, Edition.ENTERPRISE),
    COLLECTION_STATISTICS(Edition.PROFESSIONAL, Edition.ENTERPRISE),
    TREE_VIEW_SEARCH(Edition.PROFESSIONAL, Edition.ENTERPRISE),
    TABLE_VIEW_SEARCH(Edition.PROFESSIONAL, Edition.ENTERPRISE);

    private final List<Edition> enablingEditions;

    AppFeature(Edition... editions) {
        // List.of gives an unmodifiable list, so callers of getEnablingEditions cannot change it.
        enablingEditions = List.of(editions);
    }

    public List<Edition> getEnablingEditions() {
        return enablingEditions;
    }
}
