package t3.sqlnosql.tosql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HexFormat;

/**
 * A value of an SQL type, in the Java type that JDBC binds for it: Integer, Long, Double,
 * BigDecimal, Boolean, LocalDateTime (UTC), String or byte[].
 */
public class SqlValue {
    private final SqlType type;
    private final Object value;

    public SqlValue(SqlType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public SqlType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The value as a PostgreSQL literal; quotes in text are doubled.
     */
    public String toLiteral() {
        if (value == null) {
            return "NULL";
        }
        return switch (type) {
            case INT32, INT64, DECIMAL, BOOLEAN -> value.toString();
            case DOUBLE -> Double.isFinite((Double) value) ? value.toString() : "'" + value + "'";
            case BINARY -> "'\\x" + HexFormat.of().formatHex((byte[]) value) + "'";
            default -> "'" + value.toString().replace("'", "''") + "'";
        };
    }

    /**
     * Binds the value as the statement's parameter at this index.
     */
    public void bind(PreparedStatement statement, int index) throws SQLException {
        if (value == null) {
            statement.setNull(index, type.getJdbcType());
        } else {
            statement.setObject(index, value);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
