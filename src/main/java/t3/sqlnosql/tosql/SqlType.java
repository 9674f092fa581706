package t3.sqlnosql.tosql;

import java.sql.Types;

import app.utils.document.FieldType;

/**
 * The column types of the SQL export, with their names in PostgreSQL and in JDBC.
 */
public enum SqlType {
    INT32("INTEGER", Types.INTEGER),
    INT64("BIGINT", Types.BIGINT),
    DOUBLE("DOUBLE PRECISION", Types.DOUBLE),
    DECIMAL("NUMERIC", Types.NUMERIC),
    BOOLEAN("BOOLEAN", Types.BOOLEAN),
    TIMESTAMP("TIMESTAMP", Types.TIMESTAMP),
    TEXT("TEXT", Types.VARCHAR),
    BINARY("BYTEA", Types.BINARY);

    private final String sqlName;
    private final int jdbcType;

    SqlType(String sqlName, int jdbcType) {
        this.sqlName = sqlName;
        this.jdbcType = jdbcType;
    }

    public String getSqlName() {
        return sqlName;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    /**
     * The type that holds values of a MongoDB type; text (objects and arrays as JSON) for the rest.
     */
    public static SqlType of(FieldType type) {
        return switch (type) {
            case NUMBER_INT -> INT32;
            case NUMBER_LONG -> INT64;
            case NUMBER -> DOUBLE;
            case NUMBER_DECIMAL -> DECIMAL;
            case BOOLEAN -> BOOLEAN;
            case DATE, TIMESTAMP -> TIMESTAMP;
            case BINARY -> BINARY;
            default -> TEXT;
        };
    }
}
