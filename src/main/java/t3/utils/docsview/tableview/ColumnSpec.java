package t3.utils.docsview.tableview;

import app.utils.document.FieldType;

/**
 * A column the user added by name, shown whether or not the rows have the field.
 */
record ColumnSpec(String name, FieldType type) {
}
