package t3.utils.sql;

/**
 * The operation of an OperationNode: an operator such as AND, =, IN or LIKE, or (in subclasses) a
 * wrapper that names what its operand stands for.
 */
class Operation {
    private String operator;

    static Operation fromOperator(String operator) {
        Operation node = new Operation();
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
