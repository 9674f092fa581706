package app.sync;

import java.util.Optional;

import app.utils.document.DocumentNode;

/**
 * A field or element that differs between two documents; the side that lacks it is empty.
 */
public class FieldDifference {
    public final Optional<DocumentNode> source;
    public final Optional<DocumentNode> target;

    FieldDifference(DocumentComparator comparator, Optional<DocumentNode> source, Optional<DocumentNode> target) {
        this.source = source;
        this.target = target;
    }
}
