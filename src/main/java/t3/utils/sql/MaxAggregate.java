/*
 * MAX over one column; a column named price becomes {"$max": "$price"}. Non-column arguments are
 * rejected after the super call.
 */
package t3.utils.sql;

import org.bson.Document;

class MaxAggregate extends AggregateFunction {
    public MaxAggregate(Expression column) {
        super(column);
        if (!isColumn(column)) {
            throw new IllegalArgumentException("argument to MAX must be an identifier");
        }
    }

    @Override
    public String functionName() {
        return "MAX";
    }

    @Override
    public Document toDocument() {
        return new Document("$max", "$" + columnName());
    }
}
