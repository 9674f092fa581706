/*
 * Evaluates the constant expressions of a LIMIT clause into a pair of longs. The first expression
 * is the limit and an optional second one is the offset.
 */
package t3.utils.sql;

import org.apache.commons.math3.util.Pair;

import t3.utils.sql.parser.SqlParser.LimitClauseContext;

public class LimitClauseVisitor extends BaseTranslator {
    public LimitClauseVisitor(String sql) {
        super(sql);
    }

    public Pair<Long, Long> parseLimitOffset(LimitClauseContext ctx) {
        // A null evaluation skips the type check and puts null in the pair.
        Expression limit = (Expression) new ConstantEvaluator(sourceText).visit(ctx.expr(0));
        if (limit != null && (!(limit.getValue() instanceof Number))) {
            throw new IllegalArgumentException("LIMIT must be a number");
        }

        Expression offset = null;
        if (ctx.expr().size() > 1) {
            offset = (Expression) new ConstantEvaluator(sourceText).visit(ctx.expr(1));
            if (offset != null && (!(offset.getValue() instanceof Number))) {
                throw new IllegalArgumentException("OFFSET must be a number");
            }
        }

        // longValue truncates, so 2.7 becomes 2; an absent offset stays null.
        return new Pair<>(limit != null ? ((Number) limit.getValue()).longValue() : null, offset != null ? ((Number) offset.getValue()).longValue() : null);
    }

    @Override
    public Object visitLimitClause(LimitClauseContext ctx) {
        return parseLimitOffset(ctx);
    }
}
