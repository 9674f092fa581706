package t3.utils.sql;

/**
 * The operation of an OperationNode: an operator such as AND, =, IN or LIKE, or (in subclasses) a
 * wrapper that names what its operand stands for.
 */
class VisitableNode {
    private String operator;

    static VisitableNode fromOperator(String operator) {
        VisitableNode node = new VisitableNode();
        node.operator = operator;
        return node;
    }

    String getOperator() {
        return operator;
    }

    /** Operators are built by the visitor itself from the operand node. */
    void accept(ExpressionVisitor visitor, Expression argument) {
        visitor.visitExpression(argument);
    }

    @Override
    public String toString() {
        return operator;
    }
}
