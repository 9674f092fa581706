/*
 * Translates a parsed condition into a MongoDB filter document by visiting its expression tree.
 * Operator nodes are handled in visitExpression: AND and OR become $and and $or over their
 * operands' filters, NOT becomes $nor, and any other operator becomes {field: {op: value}}, taking
 * the field from the first operand and constants from the rest. Leaves report through emit and
 * getResult. The depth counter refuses a bare constant or column as a whole clause while still
 * allowing them as operands. Subclasses supply the clause name used in error messages.
 */
package t3.utils.sql;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * Builds the MongoDB filter of a clause: comparisons, IN, LIKE/GLOB and IS NULL of a field with
 * constants, joined by AND, OR and NOT.
 */
abstract class ClauseBuilder extends ValueVisitor {
    private final Query query;
    private int depth;

    ClauseBuilder(Query query) {
        this.query = query;
    }

    protected abstract String clauseName();

    Query getQuery() {
        return query;
    }

    /** 0 while the whole clause is visited, more inside the operands of an operator. */
    int depth() {
        return depth;
    }

    /** MongoDB reads a name starting with $ as an operator or a field path. */
    void validateColumn(ColumnRef column) {
        // An empty name is refused as well, since it names no field.
        if (column.columnName().isEmpty() || column.columnName().startsWith("$")) {
            throw new IllegalArgumentException(clauseName() + " clause may not use the field name " + column);
        }
    }

    void validateAggregate(AggregateFunction aggregate) {
        // Only an aggregate over a column is checked, so COUNT(*), whose argument is a star,
        // passes.
        if (Expression.isColumn((Expression) aggregate.getValue())) {
            validateColumn(aggregate.getColumn());
        }
    }

    @Override
    void visit(ValueNode value) {
        // This happens with a clause that is just 1, where the literal is visited with no operator
        // around it.
        if (depth == 0) {
            throw new IllegalArgumentException(clauseName() + " clause may not be just a constant value");
        }
        emit(value.getValue());
    }

    @Override
    void visit(ColumnRef column) {
        if (depth == 0) {
            throw new IllegalArgumentException(clauseName() + " clause may not be just an identifier");
        }
        validateColumn(column);
        emit(column.columnName());
    }

    @Override
    void visitExpression(Expression expression) {
        if (!(expression instanceof OperationNode node)) {
            super.visitExpression(expression);
            return;
        }

        String operator = node.getOperation().getOperator();
        ArgumentList arguments = node.getArguments();
        depth++;
        try {
            switch (operator) {
            // An AND node over a = 1 and b > 2 gives {$and: [{a: {$eq: 1}}, {b: {$gt: 2}}]}; NOT
            // over one condition gives $nor with that one entry, which matches when the condition
            // does not.
            case "AND", "OR" -> emit(new Document("$" + operator.toLowerCase(), conditions(arguments)));
            case "NOT" -> emit(new Document("$nor", conditions(arguments)));
            default -> {
                String field = field(arguments.getExpression(0));
                // For LIKE the pattern object stands as the value directly, while NOT LIKE wraps
                // it in $not.
                Object value = value(operator, arguments);
                // a pattern given as the field's value matches it, which every server reads
                emit(new Document(field, operator.equals("LIKE") ? value : new Document(mongoOperator(operator), value)));
            }
            }
        } finally {
            // Restored in finally, so an exception thrown mid-visit does not leave depth raised.
            depth--;
        }
    }

    private List<Document> conditions(ArgumentList arguments) {
        List<Document> conditions = new ArrayList<>();
        for (Expression argument : arguments) {
            argument.accept(this);
            // A bare column inside AND yields its name as a String instead of a Document and is
            // refused here.
            if (!(getResult() instanceof Document condition)) {
                throw new IllegalArgumentException(clauseName() + " clause expects a condition, not " + argument);
            }
            conditions.add(condition);
        }
        return conditions;
    }

    private String field(Expression operand) {
        // A constant on the left, e.g. 1 = a, is refused even though a = 1 is accepted; a column
        // yields its name as a String.
        if (!(operand instanceof ValueNode)) {
            operand.accept(this);
            if (getResult() instanceof String field) {
                return field;
            }
        }
        throw new IllegalArgumentException(clauseName() + " clause must compare a field, not " + operand);
    }

    /** The constants after the field: a list for IN, none for IS NULL, else one. */
    private Object value(String operator, ArgumentList arguments) {
        List<Object> values = new ArrayList<>();
        for (int i = 1; i < arguments.size(); i++) {
            Expression argument = arguments.getExpression(i);
            // LIKE and GLOB patterns are converted by toPattern; any other operand that is not a
            // constant, such as a second column, is refused.
            if (argument instanceof LikePattern pattern) {
                values.add(pattern.toPattern());
            } else if (argument instanceof ValueNode) {
                argument.accept(this);
                values.add(getResult());
            } else {
                throw new IllegalArgumentException(clauseName() + " clause can only compare with constants, not " + argument);
            }
        }

        // endsWith covers both IN and NOT IN, which take the whole list, e.g. a IN (1, 2) gives
        // {a: {$in: [1, 2]}}.
        if (operator.endsWith("IN")) {
            return values;
        }
        // IS NULL and IS NOT NULL carry no constant, so the value is null, e.g. {a: {$eq: null}},
        // which MongoDB also matches on a missing field. Elsewhere only the first constant is
        // used.
        return values.isEmpty() ? null : values.get(0);
    }

    private String mongoOperator(String operator) {
        return switch (operator) {
        case "=", "IS NULL" -> "$eq";
        case "!=", "IS NOT NULL" -> "$ne";
        case "<" -> "$lt";
        case "<=" -> "$lte";
        case ">" -> "$gt";
        case ">=" -> "$gte";
        case "IN" -> "$in";
        case "NOT IN" -> "$nin";
        case "NOT LIKE" -> "$not";
        // Any operator not listed here is refused.
        default -> throw new IllegalArgumentException(clauseName() + " clause does not support " + operator);
        };
    }
}
