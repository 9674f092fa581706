package t3.utils.sql;

/** An operation applied to its arguments, e.g. a comparison, or a column with its alias. */
class OperationNode extends Expression {
    private Operation operation;
    private ArgumentList arguments;

    OperationNode() {
        super(null);
    }

    void setOperation(Operation operation, ArgumentList arguments) {
        this.operation = operation;
        this.arguments = arguments;
    }

    Operation getOperation() {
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
