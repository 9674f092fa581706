/*
 * Builds the $sort document from the ORDER BY terms in written order, using 1 for ascending and -1
 * for DESC.
 */
package t3.utils.sql;

import org.bson.Document;

import t3.utils.sql.parser.SqlParser.OrderByContext;
import t3.utils.sql.parser.SqlParser.OrderingTermContext;

/** Reads ORDER BY into a $sort document: 1 ascending, -1 descending. */
class OrderVisitor extends ExpressionBuilder {
    OrderVisitor(String sql) {
        super(sql);
    }

    @Override
    public Object visitOrderBy(OrderByContext ctx) {
        Document sort = new Document();
        for (OrderingTermContext term : ctx.orderingTerm()) {
            // Each term is evaluated, and the value's string form becomes the field name. A name
            // given twice keeps one key in the Document, holding the later direction.
            sort.append(String.valueOf(ValueEvaluator.evaluate((Expression) visit(term.expr()))), term.DESC() != null ? -1 : 1);
        }
        return sort;
    }
}
