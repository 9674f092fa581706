/*
 * AVG over one column; a column named price becomes {"$avg": "$price"}, where the "$" marks a
 * field path.
 */
package t3.utils.sql;

import org.bson.Document;

class AvgAggregate extends AggregateFunction {
    public AvgAggregate(Expression column) {
        super(column);
        // This check runs after super(column) because Java requires that call to come first.
        if (!isColumn(column)) {
            throw new IllegalArgumentException("argument to AVG must be an identifier");
        }
    }

    @Override
    public String functionName() {
        return "AVG";
    }

    @Override
    public Document toDocument() {
        return new Document("$avg", "$" + columnName());
    }
}
