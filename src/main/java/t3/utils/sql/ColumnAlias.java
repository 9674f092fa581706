package t3.utils.sql;

/** A GROUP BY column as it is found after the $group stage. */
public class ColumnAlias extends Operation {
    private final ColumnRef column;

    ColumnAlias(ColumnRef column) {
        this.column = column;
    }

    public ColumnRef getColumn() {
        return column;
    }

    /** The group keys are the fields of the group's _id. */
    public String columnName() {
        return "_id." + column.columnName();
    }

    @Override
    void accept(ExpressionVisitor visitor, Expression argument) {
        visitor.visit(this, argument);
    }

    @Override
    public String toString() {
        return columnName();
    }
}
