package t3.docs.compare;

import app.compare.ComparisonConfigData;

/**
 * What the key group table of a comparison shows: its settings, whose match fields are columns.
 */
public class SyncDialogModel {
    private final ComparisonConfigData compareSpec;

    public SyncDialogModel(ComparisonConfigData compareSpec) {
        this.compareSpec = compareSpec;
    }

    public ComparisonConfigData getCompareSpec() {
        return compareSpec;
    }
}
