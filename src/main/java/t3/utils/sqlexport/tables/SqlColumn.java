package t3.utils.sqlexport.tables;

import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.SqlTypeInfo;

/**
 * A column of a table of the export.
 */
public record SqlColumn(SqlTable table, String name, SqlType type, SqlTypeInfo info) {

    public SqlType getSqlType() {
        return type;
    }
}
