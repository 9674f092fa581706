package t3.utils.sql;

/** A name: a collection, a column, or the argument holder of an aggregate. */
public class IdentifierExpr extends Expression {
    public IdentifierExpr(Object value) {
        super(value);
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
