/*
 * Builds single-argument SQL aggregates from a function name and turns each one into a MongoDB
 * accumulator document. The static factory checks the argument count first and then picks a
 * subclass by exact name. Subclasses supply the function name and the document, while this base
 * class derives the text forms and the column from the stored argument.
 */
package t3.utils.sql;

import org.bson.Document;

public abstract class AggregateFunction extends IdentifierExpr {

    protected AggregateFunction(Expression arguments) {
        super(arguments);
    }

    public static AggregateFunction create(String name, ArgumentList arguments) {
        // The count is checked before the name, so "FOO(a, b)" reports the single-argument error
        // rather than the unsupported-name one.
        if (arguments.size() != 1) {
            throw new IllegalArgumentException("aggregate functions support a single argument");
        }

        // A switch on a String matches case-sensitively, so "avg" falls through to the unsupported
        // error.
        switch (name) {
        case "AVG":
            return new AvgAggregate(arguments.getExpression(0));

        case "COUNT":
            return new CountAggregate(arguments.getExpression(0));

        case "MAX":
            return new MaxAggregate(arguments.getExpression(0));

        case "MIN":
            return new MinAggregate(arguments.getExpression(0));

        case "STDEV":
            return new StdevAggregate(arguments.getExpression(0));

        case "STDEVP":
            return new StdevpAggregate(arguments.getExpression(0));

        case "SUM":
            return new SumAggregate(arguments.getExpression(0));
        }

        throw new IllegalArgumentException("aggregate function " + name + " not supported");
    }

    @Override
    public String toString() {
        // For AVG over price this gives "AVG(price) (AGGREGATE)".
        return describe() + " (AGGREGATE)";
    }

    /** A more functional description that corresponds to the input aggregate */
    public String describe() {
        return functionName() + "(" + columnName() + ")";
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    public abstract String functionName();

    public String columnName() {
        // Assumes the argument is a ColumnRef; any other value fails this cast with
        // ClassCastException.
        return ((ColumnRef) getValue()).columnName();
    }

    public ColumnRef getColumn() {
        return (ColumnRef) getValue();
    }

    public abstract Document toDocument();
}
