/*
 * Routes each parsed SQL statement to a translate method and builds a Query for SELECT forms;
 * every other statement kind throws UnsupportedStatementException naming it. The select wrappers
 * (core, compound and subquery) visit their single inner part, wrap the resulting Query, then
 * apply ORDER BY and LIMIT. Simple and FROM selects go through buildQuery, which hands each clause
 * to a dedicated sub-visitor. The sub-visitors are shared fields reused across calls, and
 * exceptions are passed through wrapError with the current context.
 */
package t3.utils.sql;

import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.commons.math3.util.Pair;
import org.bson.Document;

import t3.utils.sql.parser.SqlParser.AlterTableContext;
import t3.utils.sql.parser.SqlParser.AnalyzeContext;
import t3.utils.sql.parser.SqlParser.AttachContext;
import t3.utils.sql.parser.SqlParser.BeginContext;
import t3.utils.sql.parser.SqlParser.CommitContext;
import t3.utils.sql.parser.SqlParser.CompoundOperatorContext;
import t3.utils.sql.parser.SqlParser.CompoundSelectContext;
import t3.utils.sql.parser.SqlParser.CreateIndexContext;
import t3.utils.sql.parser.SqlParser.CreateTableContext;
import t3.utils.sql.parser.SqlParser.CreateTriggerContext;
import t3.utils.sql.parser.SqlParser.CreateViewContext;
import t3.utils.sql.parser.SqlParser.CreateVirtualTableContext;
import t3.utils.sql.parser.SqlParser.DeleteContext;
import t3.utils.sql.parser.SqlParser.DeleteFromContext;
import t3.utils.sql.parser.SqlParser.DetachContext;
import t3.utils.sql.parser.SqlParser.DropIndexContext;
import t3.utils.sql.parser.SqlParser.DropTableContext;
import t3.utils.sql.parser.SqlParser.DropTriggerContext;
import t3.utils.sql.parser.SqlParser.DropViewContext;
import t3.utils.sql.parser.SqlParser.ExprListContext;
import t3.utils.sql.parser.SqlParser.FromSelectContext;
import t3.utils.sql.parser.SqlParser.GroupByContext;
import t3.utils.sql.parser.SqlParser.InsertContext;
import t3.utils.sql.parser.SqlParser.LimitClauseContext;
import t3.utils.sql.parser.SqlParser.HavingContext;
import t3.utils.sql.parser.SqlParser.PragmaContext;
import t3.utils.sql.parser.SqlParser.OrderByContext;
import t3.utils.sql.parser.SqlParser.ReindexContext;
import t3.utils.sql.parser.SqlParser.ReleaseContext;
import t3.utils.sql.parser.SqlParser.RollbackContext;
import t3.utils.sql.parser.SqlParser.SavepointContext;
import t3.utils.sql.parser.SqlParser.SelectCoreContext;
import t3.utils.sql.parser.SqlParser.SimpleSelectContext;
import t3.utils.sql.parser.SqlParser.SubqueryContext;
import t3.utils.sql.parser.SqlParser.TableSourceContext;
import t3.utils.sql.parser.SqlParser.UpdateContext;
import t3.utils.sql.parser.SqlParser.UpdateFromContext;
import t3.utils.sql.parser.SqlParser.VacuumContext;
import t3.utils.sql.parser.SqlParser.WhereContext;

public class SqlTranslator extends BaseTranslator {
    /**
     * Field initializers run after BaseTranslator's constructor, so sourceText is already set when
     * each sub-visitor is built from it.
     */
    private ExprListVisitor exprListVisitor = new ExprListVisitor(sourceText);
    private ExpressionBuilder expressionVisitor = new ExpressionBuilder(sourceText);
    /**
     * Keeps a distinct-keys flag between calls; buildQuery resets it before each GROUP BY.
     */
    private GroupByVisitor groupByVisitor = new GroupByVisitor(sourceText);
    private SourceVisitor sourceVisitor = new SourceVisitor(sourceText);
    private LimitClauseVisitor limitVisitor = new LimitClauseVisitor(sourceText);
    private OrderVisitor orderVisitor = new OrderVisitor(sourceText);

    /**
     * Package-private, so only code in t3.utils.sql can create one. Each instance is bound to one
     * SQL text.
     */
    SqlTranslator(String sql) {
        super(sql);
    }

    private void applyLimit(Query query, LimitClauseContext limit) {
        if (limit == null) {
            return;
        }

        // Only the non-null parts are applied. "LIMIT 10" yields (10, null), which sets the limit
        // and leaves any existing offset untouched.
        Pair<Long, Long> limitOffset = limitVisitor.parseLimitOffset(limit);
        if (limitOffset.getFirst() != null) {
            query.setLimit(limitOffset.getFirst());
        }

        if (limitOffset.getSecond() != null) {
            query.setOffset(limitOffset.getSecond());
        }
    }

    private void applyWhere(Query query, WhereContext where) {
        if (where == null) {
            return;
        }

        // Visiting the WHERE context returns an Expression tree, which is stored as is; no
        // document is built at this point.
        query.setWhere((Expression) expressionVisitor.visit(where));
    }

    /**
     * A missing ORDER BY leaves the query's order untouched.
     */
    private void applyOrder(Query query, OrderByContext orderBy) {
        if (orderBy == null) {
            return;
        }

        // The order visitor's result is cast to Document and set on the query directly.
        query.setOrderBy((Document) orderVisitor.visit(orderBy));
    }

    /**
     * Handles a SELECT core with optional ORDER BY and LIMIT. WITH and more than one core are
     * rejected before any work. The single core is translated first and wrapped in a new Query for
     * this context, then ORDER BY and LIMIT are applied on top.
     */
    public Query translateSelectCore(SelectCoreContext ctx) {
        // These checks sit outside the try, so their exceptions are not passed through wrapError.
        if (ctx.withClause() != null) {
            throw new UnsupportedClauseException(this, ctx, "WITH clause is not supported");
        }
        if (ctx.selectPart().size() > 1) {
            throw new UnsupportedStatementException(this, ctx, "Compound SELECT");
        }

        try {
            // The cast relies on the inner part's visit returning a Query, as the select
            // translators here do. ORDER BY is applied before LIMIT, and both are set on the new
            // wrapper.
            Query query = new Query((Query) visit(ctx.selectPart(0)), sourceText, ctx);
            applyOrder(query, ctx.orderBy());
            applyLimit(query, ctx.limitClause());
            return query;
        } catch (Exception e) {
            // Inner errors already carry their own context; wrapError replaces it with this outer
            // one.
            throw wrapError(ctx, e);
        }
    }

    /**
     * Builds a query from the columns, GROUP BY, HAVING, WHERE, DISTINCT flag and table source of
     * one simple select. Any exception is rethrown through wrapError with the given context.
     */
    private Query buildQuery(ParserRuleContext ctx, ExprListContext columns, TableSourceContext tableSource, boolean distinct, WhereContext where,
            GroupByContext groupBy) {
        try {
            Query query = new Query(sourceText, ctx);
            // The list returned by the expression-list visitor becomes the query's column
            // arguments, set before any grouping step.
            ArgumentList columnArgs = new ArgumentList((List) exprListVisitor.visit(columns));
            query.setColumns(columnArgs);

            if (groupBy != null) {
                // Reset first, because the shared visitor may still hold true from an earlier
                // query.
                groupByVisitor.setDistinctGroupKeys(false);
                query.setGroupBy((Expression) groupByVisitor.visit(groupBy));
                // The query is asked about distinct keys only after setGroupBy, so the first pass
                // decides whether the second one runs.
                if (query.hasDistinctGroupKeys()) {
                    // second pass over GROUP BY with the flag enabled on the visitor
                    groupByVisitor.setDistinctGroupKeys(query.hasDistinctGroupKeys());
                    query.setDistinctGroupBy((Expression) groupByVisitor.visit(groupBy));
                }

                // HAVING is reached only through GROUP BY; without a GROUP BY clause no HAVING is
                // translated.
                HavingContext having = groupBy.having();
                if (having != null) {
                    // The HAVING expression is built, resolved against the query, then translated.
                    // This depends on the GROUP BY columns set just above.
                    new HavingTranslator(query).build(query.resolveHaving((Expression) expressionVisitor.visit(having)));
                }
            }

            // A missing WHERE returns early inside applyWhere and leaves the query's WHERE unset.
            applyWhere(query, where);

            // DISTINCT is recorded only as a flag and has no effect on the GROUP BY handling
            // above.
            query.setDistinct(distinct);

            // The source is translated last; an error here discards the partly built query through
            // wrapError.
            query.setSource((Expression) sourceVisitor.visit(tableSource));
            return query;
        } catch (Exception e) {
            throw wrapError(ctx, e);
        }
    }

    /**
     * tableSource is required here; its absence is reported as a missing FROM clause.
     */
    public Query translateFromSelect(FromSelectContext ctx) {
        // Checked outside buildQuery's try, so this error is thrown as is.
        if (ctx.tableSource() == null) {
            throw new UnsupportedClauseException(this, ctx, "FROM clause must be present");
        }

        return buildQuery(ctx, ctx.exprList(), ctx.tableSource(), ctx.distinct() != null, ctx.where(), ctx.groupBy());
    }

    /**
     * No WITH or compound checks happen here; whatever select statement the subquery holds is
     * visited and wrapped.
     */
    public Query translateSubquery(SubqueryContext ctx) {
        try {
            Query query = new Query((Query) visit(ctx.selectStatement()), sourceText, ctx);
            applyOrder(query, ctx.orderBy());
            applyLimit(query, ctx.limitClause());
            return query;
        } catch (Exception e) {
            throw wrapError(ctx, e);
        }
    }

    /**
     * Same steps as translateSelectCore, but without the WITH check.
     */
    public Query translateCompoundSelect(CompoundSelectContext ctx) {
        if (ctx.selectPart().size() > 1) {
            throw new UnsupportedStatementException(this, ctx, "Compound SELECT");
        }

        try {
            Query query = new Query((Query) visit(ctx.selectPart(0)), sourceText, ctx);
            applyOrder(query, ctx.orderBy());
            applyLimit(query, ctx.limitClause());
            return query;
        } catch (Exception e) {
            throw wrapError(ctx, e);
        }
    }

    /**
     * Same handling as translateFromSelect, applied to the simple-select rule.
     */
    public Query translateSimpleSelect(SimpleSelectContext ctx) {
        if (ctx.tableSource() == null) {
            throw new UnsupportedClauseException(this, ctx, "FROM clause must be present");
        }

        return buildQuery(ctx, ctx.exprList(), ctx.tableSource(), ctx.distinct() != null, ctx.where(), ctx.groupBy());
    }

    /**
     * Any compound operator, such as UNION, is refused outright.
     */
    public Query translateCompoundOperator(CompoundOperatorContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "Compound SELECT");
    }

    /**
     * This method and the ones below always throw and never return a Query; the return type only
     * lets the visit overrides forward to them in the same way.
     */
    public Query translateInsert(InsertContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "INSERT/REPLACE");
    }

    public Query translateUpdate(UpdateContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "UPDATE");
    }

    /**
     * UPDATE with FROM is reported under the same "UPDATE" label, just as both delete forms below
     * use "DELETE".
     */
    public Query translateUpdateFrom(UpdateFromContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "UPDATE");
    }

    public Query translateAlterTable(AlterTableContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "ALTER TABLE");
    }

    public Query translateCreateIndex(CreateIndexContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "CREATE INDEX");
    }

    public Query translateCreateTable(CreateTableContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "CREATE TABLE");
    }

    public Query translateCreateTrigger(CreateTriggerContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "CREATE TRIGGER");
    }

    public Query translateCreateView(CreateViewContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "CREATE VIEW");
    }

    public Query translateDelete(DeleteContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "DELETE");
    }

    public Query translateDeleteFrom(DeleteFromContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "DELETE");
    }

    public Query translateDropIndex(DropIndexContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "DROP INDEX");
    }

    public Query translateDropTable(DropTableContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "DROP TABLE");
    }

    public Query translateDropTrigger(DropTriggerContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "DROP TRIGGER");
    }

    public Query translateDropView(DropViewContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "DROP VIEW");
    }

    public Query translateReindex(ReindexContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "REINDEX");
    }

    public Query translateRollback(RollbackContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "ROLLBACK");
    }

    public Query translateSavepoint(SavepointContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "SAVEPOINT");
    }

    public Query translatePragma(PragmaContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "PRAGMA");
    }

    public Query translateRelease(ReleaseContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "RELEASE");
    }

    public Query translateVacuum(VacuumContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "VACUUM");
    }

    public Query translateAnalyze(AnalyzeContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "ANALYZE");
    }

    /**
     * COMMIT and END share one label.
     */
    public Query translateCommit(CommitContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "COMMIT/END");
    }

    public Query translateCreateVirtualTable(CreateVirtualTableContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "CREATE VIRTUAL TABLE");
    }

    public Query translateDetach(DetachContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "DETACH");
    }

    public Query translateAttach(AttachContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "ATTACH");
    }

    public Query translateBegin(BeginContext ctx) {
        throw new UnsupportedStatementException(this, ctx, "BEGIN");
    }

    /**
     * Each visit override forwards to its translate method and returns the Query as Object;
     * callers such as translateSelectCore cast it back.
     */
    @Override
    public Object visitSimpleSelect(SimpleSelectContext ctx) {
        return translateSimpleSelect(ctx);
    }

    @Override
    public Object visitVacuum(VacuumContext ctx) {
        return translateVacuum(ctx);
    }

    @Override
    public Object visitUpdateFrom(UpdateFromContext ctx) {
        return translateUpdateFrom(ctx);
    }

    @Override
    public Object visitUpdate(UpdateContext ctx) {
        return translateUpdate(ctx);
    }

    @Override
    public Object visitFromSelect(FromSelectContext ctx) {
        return translateFromSelect(ctx);
    }

    @Override
    public Object visitSelectCore(SelectCoreContext ctx) {
        return translateSelectCore(ctx);
    }

    @Override
    public Object visitSubquery(SubqueryContext ctx) {
        return translateSubquery(ctx);
    }

    @Override
    public Object visitSavepoint(SavepointContext ctx) {
        return translateSavepoint(ctx);
    }

    @Override
    public Object visitRollback(RollbackContext ctx) {
        return translateRollback(ctx);
    }

    @Override
    public Object visitRelease(ReleaseContext ctx) {
        return translateRelease(ctx);
    }

    @Override
    public Object visitReindex(ReindexContext ctx) {
        return translateReindex(ctx);
    }

    @Override
    public Object visitPragma(PragmaContext ctx) {
        return translatePragma(ctx);
    }

    @Override
    public Object visitInsert(InsertContext ctx) {
        return translateInsert(ctx);
    }

    @Override
    public Object visitCompoundSelect(CompoundSelectContext ctx) {
        return translateCompoundSelect(ctx);
    }

    @Override
    public Object visitDropView(DropViewContext ctx) {
        return translateDropView(ctx);
    }

    @Override
    public Object visitDropTrigger(DropTriggerContext ctx) {
        return translateDropTrigger(ctx);
    }

    @Override
    public Object visitDropTable(DropTableContext ctx) {
        return translateDropTable(ctx);
    }

    @Override
    public Object visitDropIndex(DropIndexContext ctx) {
        return translateDropIndex(ctx);
    }

    @Override
    public Object visitDetach(DetachContext ctx) {
        return translateDetach(ctx);
    }

    @Override
    public Object visitDeleteFrom(DeleteFromContext ctx) {
        return translateDeleteFrom(ctx);
    }

    @Override
    public Object visitDelete(DeleteContext ctx) {
        return translateDelete(ctx);
    }

    @Override
    public Object visitCreateVirtualTable(CreateVirtualTableContext ctx) {
        return translateCreateVirtualTable(ctx);
    }

    @Override
    public Object visitCreateView(CreateViewContext ctx) {
        return translateCreateView(ctx);
    }

    @Override
    public Object visitCreateTrigger(CreateTriggerContext ctx) {
        return translateCreateTrigger(ctx);
    }

    @Override
    public Object visitCreateTable(CreateTableContext ctx) {
        return translateCreateTable(ctx);
    }

    @Override
    public Object visitCreateIndex(CreateIndexContext ctx) {
        return translateCreateIndex(ctx);
    }

    @Override
    public Object visitCompoundOperator(CompoundOperatorContext ctx) {
        return translateCompoundOperator(ctx);
    }

    @Override
    public Object visitCommit(CommitContext ctx) {
        return translateCommit(ctx);
    }

    @Override
    public Object visitBegin(BeginContext ctx) {
        return translateBegin(ctx);
    }

    @Override
    public Object visitAttach(AttachContext ctx) {
        return translateAttach(ctx);
    }

    @Override
    public Object visitAnalyze(AnalyzeContext ctx) {
        return translateAnalyze(ctx);
    }

    @Override
    public Object visitAlterTable(AlterTableContext ctx) {
        return translateAlterTable(ctx);
    }
}
