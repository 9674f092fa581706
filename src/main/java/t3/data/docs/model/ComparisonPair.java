package t3.data.docs.model;

import app.compare.CollectionConfig;
import app.utils.document.DiffState;

/**
 * One source document and one target document of a comparison, each named by its key (_id) in
 * its collection; a key is null on the side without a document. The state says how they compare.
 */
public class ComparisonPair {
    private DiffState diffState;
    private final CollectionConfig sourceConfig;
    private final CollectionConfig targetConfig;
    private final Object sourceKey;
    private final Object targetKey;

    public ComparisonPair(DiffState diffState, CollectionConfig sourceConfig, CollectionConfig targetConfig, Object sourceKey,
            Object targetKey) {
        this.diffState = diffState;
        this.sourceConfig = sourceConfig;
        this.targetConfig = targetConfig;
        this.sourceKey = sourceKey;
        this.targetKey = targetKey;
    }

    public Object getSourceKey() {
        return sourceKey;
    }

    public Object getTargetKey() {
        return targetKey;
    }

    public CollectionConfig getSourceCollectionConfig() {
        return sourceConfig;
    }

    public CollectionConfig getTargetCollectionConfig() {
        return targetConfig;
    }

    public DiffState getDiffState() {
        return diffState;
    }

    public void setDiffState(DiffState diffState) {
        this.diffState = diffState;
    }
}
