package t3.sqlnosql.tosql;

/**
 * The SQL type a column is declared with.
 */
public record SqlTypeInfo(SqlType type) {

    public SqlType getType() {
        return type;
    }
}
