/*
 * Base for SQL expression nodes, each holding one final value. Equality and hashing use the node's
 * toString text, which is cached on first use. So every subclass must override toString, and two
 * nodes of the same class are equal when they print the same. Static helpers classify a node as a
 * column, aggregate, constant, reference or operand.
 */
package t3.utils.sql;

import org.apache.commons.lang3.NotImplementedException;

public abstract class Expression
{
    private final Object value;
    private String cachedString = null;

    public Expression(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Reached only by subclasses that don't override toString; equals and hashCode then fail
        // as well.
        throw new NotImplementedException(getClass().getSimpleName() + " must override toString()");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Expression other = (Expression) o;
        return getCachedString().equals(other.getCachedString());
    }

    @Override
    public int hashCode() {
        return getCachedString().hashCode();
    }

    /**
     * The text is computed once and kept, so toString must return the same text for the object's
     * whole life. The method is synchronized so that concurrent first calls compute and store it
     * only once.
     */
    private synchronized String getCachedString() {
        if (cachedString == null) {
            cachedString = toString();
        }
        return cachedString;
    }

    protected Object getValue() {
        return value;
    }

    public void accept(ExpressionVisitor visitor) {
        visitor.visitExpression(this);
    }

    public static boolean isColumn(Expression any) {
        return any instanceof ColumnRef;
    }

    public static boolean isAggregate(Expression any) {
        return any instanceof AggregateFunction;
    }

    public static boolean isConstant(Expression any) {
        return any instanceof ValueNode;
    }

    public static boolean isReference(Expression any) {
        return isColumn(any) || isAggregate(any);
    }

    public static boolean isOperand(Expression any) {
        return isConstant(any) || isReference(any);
    }
}
