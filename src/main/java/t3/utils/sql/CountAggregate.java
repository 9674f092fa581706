package t3.utils.sql;

import java.util.Arrays;

import org.bson.Document;

/** COUNT(*) counts the documents of a group, COUNT(column) those where the column is not null. */
class CountAggregate extends AggregateFunction {
    public CountAggregate(Expression column) {
        super(column);
        if (!isColumn(column) && !(column instanceof StarExpression)) {
            throw new IllegalArgumentException("argument to COUNT must be an identifier or *");
        }
    }

    @Override
    public String functionName() {
        return "COUNT";
    }

    @Override
    public String columnName() {
        return getValue() instanceof StarExpression ? "*" : super.columnName();
    }

    @Override
    public Document toDocument() {
        if (getValue() instanceof StarExpression) {
            return new Document("$sum", 1);
        }
        // a missing field compares lower than null, so both count 0
        return new Document("$sum", new Document("$cond", Arrays.asList(new Document("$gt", Arrays.asList("$" + columnName(), null)), 1, 0)));
    }
}
