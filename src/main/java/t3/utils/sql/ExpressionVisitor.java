/*
 * Base of the visitors over the expression model. Every visit method throws
 * IllegalArgumentException naming the node, so a subclass overrides only the node kinds it
 * translates, and any other node stops the translation.
 */
package t3.utils.sql;

/** Visits the expression model; what a visitor does not handle is refused. */
abstract class ExpressionVisitor {
    void visitExpression(Expression expression) {
        refuse(expression);
    }

    void visit(ValueNode value) {
        refuse(value);
    }

    void visit(ColumnRef column) {
        refuse(column);
    }

    void visit(AggregateFunction aggregate) {
        refuse(aggregate);
    }

    void visit(StarExpression star) {
        refuse(star);
    }

    void visit(SubqueryExpr subquery) {
        refuse(subquery);
    }

    /**
     * For the overloads that carry an operand, the refused node is the argument, so the message
     * describes it rather than the operation.
     */
    void visit(AliasExpr alias, Expression argument) {
        refuse(argument);
    }

    void visit(ColumnAlias alias, Expression argument) {
        refuse(argument);
    }

    void visit(AggregateWrapper wrapper, Expression argument) {
        refuse(argument);
    }

    private static void refuse(Expression expression) {
        throw new IllegalArgumentException("unexpected " + expression);
    }
}
