package t3.utils.sql;

import t3.utils.sql.parser.SqlParser.TableSourceContext;

/** Reads FROM: a collection name, or a subquery whose result is queried further. */
class SourceVisitor extends ExpressionBuilder {
    SourceVisitor(String sql) {
        super(sql);
    }

    @Override
    public Object visitTableSource(TableSourceContext ctx) {
        if (ctx.selectStatement() != null) {
            return subquery(ctx.selectStatement());
        }
        return new IdentifierExpr(name(ctx.name(0)));
    }
}
