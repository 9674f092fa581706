package t3.utils.sql;

/** A visitor whose visits leave one value as the result. */
abstract class ValueVisitor extends ExpressionVisitor {
    private Object result;

    void emit(Object value) {
        result = value;
    }

    Object getResult() {
        return result;
    }
}
