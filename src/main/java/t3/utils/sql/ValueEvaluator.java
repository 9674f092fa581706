package t3.utils.sql;

/**
 * Reduces an expression to a plain value: a constant gives its value, and a column reference gives
 * its name as a string. Aggregates, stars, subqueries and aliases are rejected with
 * IllegalArgumentException.
 */
public class ValueEvaluator extends ValueVisitor {

    /**
     * Uses a fresh visitor on each call, so no result carries over between calls.
     */
    public static Object evaluate(Expression expression)
    {
        ValueEvaluator visitor = new ValueEvaluator();
        expression.accept(visitor);
        return visitor.getResult();
    }

    @Override
    void visit(ValueNode value) {
        emit(value.getValue());
    }

    @Override
    void visit(ColumnRef column) {
        emit(column.columnName());
    }

    @Override
    void visit(AggregateFunction aggregate) {
        // This expression shouldn't ever be called
        throw new IllegalArgumentException("unexpected " + aggregate);
    }

    @Override
    void visit(StarExpression star) {
        // This expression shouldn't ever be called
        throw new IllegalArgumentException("unexpected " + star);
    }

    @Override
    void visit(SubqueryExpr subquery) {
        // This expression shouldn't ever be called
        throw new IllegalArgumentException("unexpected " + subquery);
    }

    @Override
    void visit(AliasExpr alias, Expression argument) {
        // This expression shouldn't ever be called
        throw new IllegalArgumentException("unexpected " + argument);
    }

    @Override
    void visit(ColumnAlias alias, Expression argument) {
        // This expression shouldn't ever be called
        throw new IllegalArgumentException("unexpected " + argument);
    }

    @Override
    void visit(AggregateWrapper wrapper, Expression argument) {
        // This expression shouldn't ever be called
        throw new IllegalArgumentException("unexpected " + argument);
    }
}
