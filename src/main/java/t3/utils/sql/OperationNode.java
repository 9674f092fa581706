package t3.utils.sql;

/** An operation applied to its arguments, e.g. a comparison, or a column with its alias. */
class OperationNode extends Expression {
    private VisitableNode operation;
    private ArgumentList arguments;

    OperationNode() {
        super(null);
    }

    void setOperation(VisitableNode operation, ArgumentList arguments) {
        this.operation = operation;
        this.arguments = arguments;
    }

    VisitableNode getOperation() {
        return operation;
    }

    ArgumentList getArguments() {
        return arguments;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        operation.accept(visitor, this);
    }

    @Override
    public String toString() {
        return operation + " " + arguments;
    }
}
