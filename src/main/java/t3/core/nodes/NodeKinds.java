package t3.core.nodes;

import app.utils.document.DiffState;
import app.utils.document.DocumentRoot;

/**
 * What a document of a comparison stands for: one matched on both sides, one present on its side
 * only, or the placeholder for the document that the other side lacks.
 */
public enum NodeKinds {
    MATCHED, ONE_SIDED, PLACEHOLDER;

    public static NodeKinds kindOf(DocumentRoot root) {
        if (DiffState.ONE_SIDE_OTHER_SIDE_ONLY.contains(root.getDiffState())) {
            return PLACEHOLDER;
        }
        return DiffState.ONE_SIDE_ONLY.contains(root.getDiffState()) ? ONE_SIDED : MATCHED;
    }
}
