/*
 * Translates a HAVING condition into a filter document and records which aggregates and grouped
 * columns it references. build visits the condition, checks that the visitor result is a Document,
 * and stores it on the query together with both sets. The GROUP BY columns must already be on the
 * query, because the alias checks read them.
 */
package t3.utils.sql;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.bson.Document;

public class HavingTranslator extends ClauseBuilder
{
    @Override
    protected String clauseName() {
        return "HAVING";
    }

    /**
     * Raw sets filled during visiting; an equal aggregate or column is stored only once.
     */
    Set aggregates = new HashSet();
    Set groupKeys = new HashSet();

    public HavingTranslator(Query query) {
        super(query);
    }

    public void build(Expression condition) {
        condition.accept(this);

        Object result = getResult();
        if (!(result instanceof Document)) {
            throw new IllegalArgumentException(clauseName() + " clause must have produced a document");
        }

        getQuery().setHaving((Document) result);
        getQuery().setHavingAggregates(aggregates);
        getQuery().setHavingGroupKeys(groupKeys);
    }

    @Override
    void visit(ValueNode value) {
        // At depth 0 the constant would be the whole condition, which is rejected; nested
        // constants emit their raw value.
        if (depth() == 0) {
            throw new IllegalArgumentException(clauseName() + " clause may not be just a constant value");
        }
        emit(value.getValue());
    }

    @Override
    void visit(ColumnRef column) {
        // A bare column or aggregate is never accepted at any depth; only the alias and wrapper
        // forms below emit anything.
        if (depth() == 0) {
            throw new IllegalArgumentException(clauseName() + " clause may not be just an identifier");
        }
        throw new NotImplementedException(clauseName() + " clause does not currently support comparison with " + column);
    }

    @Override
    void visit(AggregateFunction aggregate) {
        if (depth() == 0) {
            throw new IllegalArgumentException(clauseName() + " clause may not be just an aggregate");
        }
        throw new NotImplementedException(clauseName() + " clause does not currently support comparison with " + aggregate);
    }

    @Override
    void visit(AliasExpr alias, Expression argument) {
        // Emits only the alias name; the argument is ignored.
        emit(alias.getAlias());
    }

    @Override
    void visit(ColumnAlias alias, Expression argument) {
        ColumnRef column = alias.getColumn();
        validateColumn(column);
        // Runs before the column is recorded, so a column outside GROUP BY throws without being
        // added to groupKeys.
        checkInGroupBy(column);
        groupKeys.add(column);
        emit(alias.columnName());
    }

    @Override
    void visit(AggregateWrapper wrapper, Expression argument) {
        AggregateFunction aggr = wrapper.getAggregate();
        validateAggregate(aggr);
        aggregates.add(aggr);
        // Emits the description, e.g. "SUM(qty)", as the operand, after recording the aggregate
        // for the query.
        emit(wrapper.describe());
    }

    private void checkInGroupBy(ColumnRef column)
    {
        // The first key that is equal to or matches the column ends the search. With no match,
        // including an empty GROUP BY, the method throws.
        for (ColumnRef groupkey : getQuery().getGroupByColumns()) {
            if (groupkey.equals(column) || groupkey.matches(column)) {
                return;
            }
        }

        throw new IllegalArgumentException(column + " must be present in GROUP BY");
    }

}
