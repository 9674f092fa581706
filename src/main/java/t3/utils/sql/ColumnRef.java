package t3.utils.sql;

/** A column, i.e. a field path such as address.city. */
public class ColumnRef extends IdentifierExpr {
    public ColumnRef(String name) {
        super(name);
    }

    public String columnName() {
        return (String) getValue();
    }

    /** SQL names are case-insensitive, so City matches city. */
    public boolean matches(ColumnRef other) {
        return columnName().equalsIgnoreCase(other.columnName());
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
