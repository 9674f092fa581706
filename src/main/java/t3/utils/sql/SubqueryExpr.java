package t3.utils.sql;

/** A nested SELECT, as a FROM source or inside an expression. */
public class SubqueryExpr extends Expression {
    SubqueryExpr(Query query) {
        super(query);
    }

    public Query getQuery() {
        return (Query) getValue();
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "(" + getQuery() + ")";
    }
}
