package t3.eldanex.mongodb.filter;

/**
 * What the rule rows of a query builder ask of the list that holds them.
 */
public interface RuleContainer {

    QueryEditor getQueryEditor();

    /** Whether the rows are conditions on the elements of an array rather than on fields. */
    boolean isArrayContext();

    /** The field names that the rows' field boxes offer. */
    String[] getFieldNames();

    /** Whether the offered names must match the typed text's case. */
    boolean isCaseSensitive();
}
