/*
 * Visits an ANTLR expression parse tree and returns an expression model node for each rule,
 * building operation nodes from an Operation and their translated operands. String literals become
 * StringLiteral, numbers and booleans become LiteralValue, dotted names become one column path,
 * and function calls go through AggregateFunction.create. A nested SELECT is translated by a fresh
 * SqlTranslator over the same source text. Subclasses override single rules to read a constant or
 * the selected column list.
 */
package t3.utils.sql;

import java.util.List;
import java.util.stream.Collectors;

import t3.utils.sql.parser.SqlParser;
import t3.utils.sql.parser.SqlParser.AndExprContext;
import t3.utils.sql.parser.SqlParser.ColumnExprContext;
import t3.utils.sql.parser.SqlParser.CompareExprContext;
import t3.utils.sql.parser.SqlParser.ExprContext;
import t3.utils.sql.parser.SqlParser.FunctionExprContext;
import t3.utils.sql.parser.SqlParser.InExprContext;
import t3.utils.sql.parser.SqlParser.LikeExprContext;
import t3.utils.sql.parser.SqlParser.LiteralContext;
import t3.utils.sql.parser.SqlParser.NameContext;
import t3.utils.sql.parser.SqlParser.NotExprContext;
import t3.utils.sql.parser.SqlParser.NullExprContext;
import t3.utils.sql.parser.SqlParser.OrExprContext;
import t3.utils.sql.parser.SqlParser.ParenExprContext;
import t3.utils.sql.parser.SqlParser.SelectStatementContext;
import t3.utils.sql.parser.SqlParser.SubqueryExprContext;

/**
 * Builds the expression model from an expression's parse tree: constants, columns, aggregates,
 * subqueries, comparisons, IN, LIKE/GLOB, IS NULL, NOT, AND and OR.
 */
class ExpressionBuilder extends BaseTranslator {
    ExpressionBuilder(String sql) {
        super(sql);
    }

    /** A name without its quotes; a doubled quote inside stands for one. */
    static String name(NameContext ctx) {
        String text = ctx.getText();
        if (ctx.QUOTED_IDENTIFIER() == null) {
            return text;
        }
        // The first character is taken as the quote, e.g. "a""b" gives a"b. A bracketed name is
        // only stripped, because its closing ] differs from the opening [.
        String quote = text.substring(0, 1);
        String inner = text.substring(1, text.length() - 1);
        return quote.equals("[") ? inner : inner.replace(quote + quote, quote);
    }

    static OperationNode operation(Operation operation, List<Expression> arguments) {
        OperationNode node = new OperationNode();
        node.setOperation(operation, new ArgumentList(arguments));
        return node;
    }

    SubqueryExpr subquery(SelectStatementContext ctx) {
        return new SubqueryExpr((Query) new SqlTranslator(sourceText).visit(ctx));
    }

    private List<Expression> arguments(List<ExprContext> expressions) {
        return expressions.stream().map(e -> (Expression) visit(e)).collect(Collectors.toList());
    }

    @Override
    public Object visitLiteral(LiteralContext ctx) {
        if (ctx.STRING() != null) {
            String text = ctx.STRING().getText();
            // Strips the outer single quotes and turns each doubled quote into one, e.g. 'it''s'
            // gives it's.
            return new StringLiteral(text.substring(1, text.length() - 1).replace("''", "'"));
        }
        if (ctx.NUMBER() == null) {
            // A literal that is neither a string nor a number is read as a boolean, which is true
            // only when the TRUE token is present.
            return new LiteralValue(ctx.TRUE() != null);
        }
        String number = ctx.getText();
        // Whole numbers become Long, e.g. -12, and anything else, such as 1.5, becomes Double. A
        // whole number beyond the long range throws NumberFormatException.
        return new LiteralValue(number.matches("-?[0-9]+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number));
    }

    @Override
    public Object visitColumnExpr(ColumnExprContext ctx) {
        // Each part of a dotted path is unquoted on its own and the parts are rejoined, e.g.
        // address."city" gives address.city.
        return new ColumnRef(ctx.name().stream().map(ExpressionBuilder::name).collect(Collectors.joining(".")));
    }

    @Override
    public Object visitFunctionExpr(FunctionExprContext ctx) {
        ArgumentList arguments = new ArgumentList(arguments(ctx.expr()));
        // The star, as in COUNT(*), is appended as the last argument, after any expressions.
        if (ctx.star != null) {
            arguments.addExpression(new StarExpression());
        }
        // The function name is passed upper-cased, so count and COUNT reach the same lookup.
        return AggregateFunction.create(name(ctx.name()).toUpperCase(), arguments);
    }

    @Override
    public Object visitSubqueryExpr(SubqueryExprContext ctx) {
        return subquery(ctx.selectStatement());
    }

    @Override
    public Object visitParenExpr(ParenExprContext ctx) {
        // Parentheses add no node, since the grouping is already in the shape of the tree.
        return visit(ctx.expr());
    }

    @Override
    public Object visitCompareExpr(CompareExprContext ctx) {
        // == and <> are folded into = and !=, the spellings that the filter builder's operator
        // table uses.
        String operator = switch (ctx.op.getText()) {
        case "==" -> "=";
        case "<>" -> "!=";
        default -> ctx.op.getText();
        };
        return operation(Operation.fromOperator(operator), arguments(ctx.expr()));
    }

    @Override
    public Object visitInExpr(InExprContext ctx) {
        return operation(Operation.fromOperator(ctx.NOT() != null ? "NOT IN" : "IN"), arguments(ctx.expr()));
    }

    @Override
    public Object visitLikeExpr(LikeExprContext ctx) {
        // The pattern must be a string literal, so a number given as a pattern is refused.
        if (!(visit(ctx.literal(0)) instanceof StringLiteral pattern)) {
            throw new IllegalArgumentException(ctx.op.getText().toUpperCase() + " pattern must be a string");
        }
        Character escape = null;
        if (ctx.ESCAPE() != null) {
            // Both a non-string escape and an escape of zero or several characters, e.g. '', are
            // refused.
            if (!(visit(ctx.literal(1)) instanceof StringLiteral text) || text.getString().length() != 1) {
                throw new IllegalArgumentException("ESCAPE must be a single character");
            }
            escape = text.getString().charAt(0);
        }
        // GLOB builds a GlobPattern; LIKE builds a LikePattern with true as its third argument.
        LikePattern like = ctx.op.getType() == SqlParser.GLOB ? new GlobPattern(pattern.getString(), escape) : new LikePattern(pattern.getString(), escape, true);
        // The operand comes first and the pattern second, the order ClauseBuilder reads them in:
        // the field from argument 0 and the pattern from argument 1.
        return operation(Operation.fromOperator(ctx.NOT() != null ? "NOT LIKE" : "LIKE"), List.of((Expression) visit(ctx.expr()), like));
    }

    @Override
    public Object visitNullExpr(NullExprContext ctx) {
        // The operand is the only argument, so ClauseBuilder finds no constant and compares the
        // field with null.
        return operation(Operation.fromOperator(ctx.NOT() != null ? "IS NOT NULL" : "IS NULL"), List.of((Expression) visit(ctx.expr())));
    }

    @Override
    public Object visitNotExpr(NotExprContext ctx) {
        // NOT takes exactly one operand, which ClauseBuilder wraps in a one-entry $nor.
        return operation(Operation.fromOperator("NOT"), List.of((Expression) visit(ctx.expr())));
    }

    @Override
    public Object visitAndExpr(AndExprContext ctx) {
        // AND and OR build a LogicalExpr rather than an operation node, with every operand
        // translated in order.
        return new LogicalExpr("AND", new ArgumentList(arguments(ctx.expr())));
    }

    @Override
    public Object visitOrExpr(OrExprContext ctx) {
        return new LogicalExpr("OR", new ArgumentList(arguments(ctx.expr())));
    }
}
