/*
 * Turns SQL MIN(column) into a MongoDB $min accumulator, accepting only a column as its argument.
 */
package t3.utils.sql;

import org.bson.Document;

class MinAggregate extends AggregateFunction {
    public MinAggregate(Expression column) {
        super(column);
        if (!isColumn(column)) {
            throw new IllegalArgumentException("argument to MIN must be an identifier");
        }
    }

    @Override
    public String functionName() {
        return "MIN";
    }

    @Override
    public Document toDocument() {
        // The $ prefix makes the column name a field reference.
        return new Document("$min", "$" + columnName());
    }
}
