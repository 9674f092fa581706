/*
 * The base of constant nodes; visiting any of them calls visit(ValueNode).
 */
package t3.utils.sql;

/** A constant. */
public abstract class ValueNode extends Expression {
    protected ValueNode(Object value) {
        super(value);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
