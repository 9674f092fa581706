/*
 * Turns a GROUP BY clause into an ArgumentList of expressions, visiting each expr in written order
 * and refusing any that is not a column. setDistinctGroupKeys has to be called before visiting for
 * repeats to be dropped.
 */
package t3.utils.sql;

import t3.utils.sql.parser.SqlParser.ExprContext;
import t3.utils.sql.parser.SqlParser.GroupByContext;

/** Reads the GROUP BY columns; with distinct group keys set, a column named again is left out. */
class GroupByVisitor extends ExpressionBuilder {
    private boolean distinctGroupKeys;

    GroupByVisitor(String sql) {
        super(sql);
    }

    void setDistinctGroupKeys(boolean distinctGroupKeys) {
        this.distinctGroupKeys = distinctGroupKeys;
    }

    @Override
    public Object visitGroupBy(GroupByContext ctx) {
        ArgumentList keys = new ArgumentList();
        for (ExprContext expr : ctx.expr()) {
            Expression key = (Expression) visit(expr);
            if (!Expression.isColumn(key)) {
                throw new IllegalArgumentException("GROUP BY supports only columns, not " + key);
            }
            // The repeat check scans the keys kept so far. For GROUP BY a, b, a this gives [a, b]
            // with distinct keys set and [a, b, a] without.
            if (!distinctGroupKeys || keys.stream().noneMatch(key::equals)) {
                keys.addExpression(key);
            }
        }
        return keys;
    }
}
