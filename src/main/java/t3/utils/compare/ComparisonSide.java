package t3.utils.compare;

/**
 * The side of a comparison a node belongs to.
 */
public enum ComparisonSide {
    SOURCE,
    TARGET,
}
