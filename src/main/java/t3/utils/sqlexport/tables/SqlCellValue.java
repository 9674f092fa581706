package t3.utils.sqlexport.tables;

import t3.sqlnosql.tosql.SqlNullValue;
import t3.sqlnosql.tosql.SqlValue;

/**
 * A value in a column.
 */
public record SqlCellValue(SqlValue value, SqlColumn column) {

    /**
     * An SQL value as it is; any other value, null too, as a value of the column's type.
     */
    public static SqlCellValue of(Object value, SqlColumn column) {
        if (value instanceof SqlValue sqlValue) {
            return new SqlCellValue(sqlValue, column);
        }
        return new SqlCellValue(value == null ? new SqlNullValue(column.getSqlType()) : new SqlValue(column.getSqlType(), value), column);
    }
}
