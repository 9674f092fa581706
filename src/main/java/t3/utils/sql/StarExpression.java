/*
 * Node for the * column list; it holds "*", prints as "*", and reaches visitors through their star
 * overload.
 */
package t3.utils.sql;

public class StarExpression extends IdentifierExpr {
    public StarExpression() {
        super("*");
    }

    @Override
    public String toString() {
        return "*";
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
