package t3.utils.sql;

/** The name given to a selected column with AS. */
public class AliasExpr extends Operation {
    private final String alias;

    AliasExpr(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    void accept(ExpressionVisitor visitor, Expression argument) {
        visitor.visit(this, argument);
    }

    @Override
    public String toString() {
        return "AS " + alias;
    }
}
