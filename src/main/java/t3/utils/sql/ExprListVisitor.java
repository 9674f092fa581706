/*
 * Turns the result column list of a SELECT into expressions, one per column and in the same order.
 */
package t3.utils.sql;

import java.util.ArrayList;
import java.util.List;

import t3.utils.sql.parser.SqlParser.ExprListContext;
import t3.utils.sql.parser.SqlParser.ResultColumnContext;

/** Reads the selected columns: *, expressions, and expressions named with AS. */
class ExprListVisitor extends ExpressionBuilder {
    ExprListVisitor(String sql) {
        super(sql);
    }

    @Override
    public Object visitExprList(ExprListContext ctx) {
        List<Expression> columns = new ArrayList<>();
        for (ResultColumnContext column : ctx.resultColumn()) {
            // A result column without an expression is taken as *.
            if (column.expr() == null) {
                columns.add(new StarExpression());
                continue;
            }
            Expression expression = (Expression) visit(column.expr());
            // A named column becomes an AliasExpr operation whose single argument is the
            // expression, e.g. price AS cost.
            columns.add(column.name() == null ? expression : operation(new AliasExpr(name(column.name())), List.of(expression)));
        }
        return columns;
    }
}
