package t3.sqlnosql.tosql;

/**
 * The SQL null of a type.
 */
public class SqlNullValue extends SqlValue {

    public SqlNullValue(SqlType type) {
        super(type, null);
    }
}
