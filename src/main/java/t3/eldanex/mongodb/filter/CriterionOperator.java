package t3.eldanex.mongodb.filter;

/**
 * The operators of a query builder's rule, in the order its operator box lists them. The label
 * is what the box shows.
 */
public enum CriterionOperator {
    EQUALS("equals", Kind.ANY),
    NOT_EQUAL("not equal", Kind.ANY),
    GT("greater than", Kind.NUMBER),
    GTE("greater than or equal", Kind.NUMBER),
    LT("less than", Kind.NUMBER),
    LTE("less than or equal", Kind.NUMBER),
    LTLT("between, a < x < b", Kind.RANGE),
    LELT("between, a <= x < b", Kind.RANGE),
    LTLE("between, a < x <= b", Kind.RANGE),
    LELE("between, a <= x <= b", Kind.RANGE),
    IN("in", Kind.ANY),
    NIN("not in", Kind.ANY),
    ALL("all", Kind.ARRAY),
    CONTAINS("contains", Kind.TEXT),
    DOES_NOT_CONTAIN("does not contain", Kind.TEXT),
    STARTS_WITH("starts with", Kind.TEXT),
    DOES_NOT_START_WITH("does not start with", Kind.TEXT),
    ENDS_WITH("ends with", Kind.TEXT),
    DOES_NOT_END_WITH("does not end with", Kind.TEXT),
    EXISTS("exists", Kind.ANY),
    DOES_NOT_EXIST("does not exist", Kind.ANY),
    IS_NULL("is null", Kind.ANY),
    IS_NOT_NULL("is not null", Kind.ANY),
    TYPE("has type", Kind.ANY),
    DOES_NOT_HAVE_TYPE("does not have type", Kind.ANY),
    TEXT_INDEX_SEARCH("text search", Kind.ANY),
    CUSTOM("custom", Kind.ANY);

    /** The field types an operator applies to. */
    private enum Kind {
        ANY, NUMBER, RANGE, TEXT, ARRAY
    }

    private final String label;
    private final Kind kind;

    CriterionOperator(String label, Kind kind) {
        this.label = label;
        this.kind = kind;
    }

    @Override
    public String toString() {
        return label;
    }

    /** The operator with this label; null when none has it. */
    public static CriterionOperator getByString(String label) {
        for (CriterionOperator operator : values()) {
            if (operator.label.equals(label)) {
                return operator;
            }
        }
        return null;
    }

    /** Two values, the lower and the upper bound. */
    public boolean isRangeOperator() {
        return kind == Kind.RANGE;
    }

    /** Compares ordered values: numbers, dates, ids... */
    public boolean isNumberOperator() {
        return kind == Kind.NUMBER || kind == Kind.RANGE;
    }

    public boolean isTextOperator() {
        return kind == Kind.TEXT;
    }

    public boolean isArrayOperator() {
        return kind == Kind.ARRAY;
    }

    public boolean isOperatorApplicableForAll() {
        return kind == Kind.ANY;
    }
}
