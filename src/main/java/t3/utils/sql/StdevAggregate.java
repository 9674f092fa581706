/*
 * Translates STDEV of one column into MongoDB's $stdDevSamp accumulator, the sample standard
 * deviation, and throws when isColumn rejects the argument.
 */
package t3.utils.sql;

import org.bson.Document;

class StdevAggregate extends AggregateFunction {
    public StdevAggregate(Expression column) {
        super(column);
        if (!isColumn(column)) {
            throw new IllegalArgumentException("argument to STDEV must be an identifier");
        }
    }

    @Override
    public String functionName() {
        return "STDEV";
    }

    @Override
    public Document toDocument() {
        // The leading $ makes the column name a field path.
        return new Document("$stdDevSamp", "$" + columnName());
    }
}
