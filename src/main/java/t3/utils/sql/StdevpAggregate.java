/*
 * Translates STDEVP of one column into MongoDB's $stdDevPop accumulator, the population standard
 * deviation; an argument that isColumn rejects throws at construction.
 */
package t3.utils.sql;

import org.bson.Document;

class StdevpAggregate extends AggregateFunction {
    public StdevpAggregate(Expression column) {
        super(column);
        // The check runs after super, so the base constructor receives even a rejected argument.
        if (!isColumn(column)) {
            throw new IllegalArgumentException("argument to STDEVP must be an identifier");
        }
    }

    @Override
    public String functionName() {
        return "STDEVP";
    }

    @Override
    public Document toDocument() {
        return new Document("$stdDevPop", "$" + columnName());
    }
}
