/*
 * Translates SUM of one column into MongoDB's $sum accumulator, throwing IllegalArgumentException
 * when isColumn rejects the argument.
 */
package t3.utils.sql;

import org.bson.Document;

class SumAggregate extends AggregateFunction {
    public SumAggregate(Expression column) {
        super(column);
        if (!isColumn(column)) {
            throw new IllegalArgumentException("argument to SUM must be an identifier");
        }
    }

    @Override
    public String functionName() {
        return "SUM";
    }

    @Override
    public Document toDocument() {
        // For a column named price this gives {$sum: "$price"}.
        return new Document("$sum", "$" + columnName());
    }
}
