package app.utils.docsview;

import java.util.List;
import java.util.Set;

/**
 * What a tree view keeps of a document model between loads: its expanded paths and key order.
 */
class DocumentTreeState {

    private Set<List<Object>> expandedPaths;

    private SortOrder keyOrder;

    Set<List<Object>> getExpandedPaths() {
        return expandedPaths;
    }

    void setExpandedPaths(Set<List<Object>> expandedPaths) {
        this.expandedPaths = expandedPaths;
    }

    SortOrder getKeyOrder() {
        return keyOrder;
    }

    void setKeyOrder(SortOrder keyOrder) {
        this.keyOrder = keyOrder;
    }
}
