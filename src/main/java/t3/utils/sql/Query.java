/*
 * Holds one translated SELECT, which the translator fills through the setters, and turns it into a
 * MongoDB aggregation pipeline. parse lexes and parses the text with listeners that throw on the
 * first syntax error, then hands the statement tree to SqlTranslator, which returns the Query.
 * getPipeline collects stages through addStages: a query made around an inner one reuses the inner
 * one's stages and adds its own sort, skip and limit, and a FROM subquery's whole pipeline runs
 * first. run sends the pipeline to the collection reached through any inner query or subquery.
 */
package t3.utils.sql;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.bson.Document;

import com.mongodb.client.MongoDatabase;

import t3.utils.error.TranslationException;
import t3.utils.sql.parser.SqlLexer;
import t3.utils.sql.parser.SqlParser;

/**
 * A translated SELECT, run as an aggregation pipeline: $match (WHERE), $group with the
 * accumulators (GROUP BY, aggregates, DISTINCT), $match (HAVING), $project (the columns), $sort
 * (ORDER BY), $skip (OFFSET) and $limit (LIMIT). A query made around an inner one adds its ORDER
 * BY, OFFSET and LIMIT to the inner one's stages.
 */
public class Query {
    /**
     * Non-null when this query only adds ORDER BY, OFFSET and LIMIT around another query, whose
     * clauses supply everything else.
     */
    private final Query inner;
    private final String sql;
    private final ParserRuleContext context;
    private ArgumentList columns = new ArgumentList();
    /**
     * Either a name whose value is the collection's name, or a SubqueryExpr. getCollectionName
     * casts the value to String in the first case.
     */
    private Expression source;
    private Document where;
    private ArgumentList groupBy;
    /**
     * GROUP BY keys with repeats removed. When it is set, getGroupByColumns uses it in place of
     * groupBy.
     */
    private ArgumentList distinctGroupBy;
    private boolean distinct;
    private Document having;
    /**
     * Aggregates used in HAVING. Each gets a $group field named by describe() so that the HAVING
     * $match can refer to it.
     */
    private Set<AggregateFunction> havingAggregates = Set.of();
    private Set<ColumnRef> havingGroupKeys = Set.of();
    private Document orderBy;
    /**
     * These are boxed so that null means the clause is absent and no stage is added.
     */
    private Long limit;
    private Long offset;

    Query(String sql, ParserRuleContext context) {
        this(null, sql, context);
    }

    Query(Query inner, String sql, ParserRuleContext context) {
        this.inner = inner;
        this.sql = sql;
        this.context = context;
    }

    /**
     * Parses and translates one SQL statement. A syntax error, and whatever the translator
     * refuses, ends in a TranslationException.
     */
    public static Query parse(String sql) {
        // One listener serves both the lexer and the parser. The first error throws, carrying the
        // offending token when the recognizer reports one, so parsing never goes on past it.
        BaseErrorListener errors = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object symbol, int line, int column, String message, RecognitionException e) {
                throw new TranslationException(sql, null, symbol instanceof Token token ? token : null, message, e);
            }
        };
        SqlLexer lexer = new SqlLexer(CharStreams.fromString(sql));
        // The default console listener is removed so that errors surface only as exceptions.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errors);
        SqlParser parser = new SqlParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(errors);
        // parse() covers the whole input and statement() is its single statement. Visiting it with
        // the translator yields the Query.
        return (Query) new SqlTranslator(sql).visit(parser.parse().statement());
    }

    /** Runs the query on its collection of the database and gives the result documents. */
    public List<Document> run(MongoDatabase database) {
        return database.getCollection(getCollectionName()).aggregate(getPipeline()).into(new ArrayList<>());
    }

    public String getCollectionName() {
        if (inner != null) {
            return inner.getCollectionName();
        }
        // Follows a FROM subquery down to its collection. A plain source's value is the collection
        // name itself.
        return source instanceof SubqueryExpr subquery ? subquery.getQuery().getCollectionName() : (String) source.getValue();
    }

    public List<Document> getPipeline() {
        List<Document> stages = new ArrayList<>();
        // addStages hands back the plain projection instead of adding it, so it lands after $sort,
        // $skip and $limit, and ORDER BY can still use fields that are not selected.
        Document projection = addStages(stages);
        if (projection != null) {
            stages.add(new Document("$project", projection));
        }
        return stages;
    }

    /** Adds this query's stages; a plain projection is given back to go last, so that ORDER BY still sees every field. */
    private Document addStages(List<Document> stages) {
        Document projection = null;
        if (inner != null) {
            // The inner query's stages come first. Its deferred projection is passed up so that it
            // still goes last.
            projection = inner.addStages(stages);
        } else {
            if (source instanceof SubqueryExpr subquery) {
                // The subquery's whole pipeline, its own $project included, runs before this
                // query's $match.
                stages.addAll(subquery.getQuery().getPipeline());
            }
            if (where != null) {
                stages.add(new Document("$match", where));
            }
            // A $group is needed for GROUP BY, for DISTINCT, or for any aggregate column, looking
            // through an alias. For example, SELECT SUM(x) AS s FROM t has no GROUP BY but still
            // groups.
            if (groupBy != null || distinct || columns.stream().anyMatch(column -> Expression.isAggregate(unalias(column)))) {
                addGroupStages(stages);
            } else {
                projection = projection();
            }
        }
        if (orderBy != null) {
            stages.add(new Document("$sort", orderBy));
        }
        if (offset != null) {
            stages.add(new Document("$skip", offset));
        }
        if (limit != null) {
            stages.add(new Document("$limit", limit));
        }
        return projection;
    }

    /** Groups by the GROUP BY columns, or for DISTINCT by the selected ones; aggregates are named by their alias. */
    private void addGroupStages(List<Document> stages) {
        // This is a fresh LinkedHashSet on each call, so adding keys to it below leaves the fields
        // untouched.
        Set<ColumnRef> keys = getGroupByColumns();
        // Without GROUP BY, as with DISTINCT or aggregates only, the selected plain columns become
        // the keys. SELECT DISTINCT a, b groups on a and b.
        if (groupBy == null) {
            columns.forEach(column -> {
                if (unalias(column) instanceof ColumnRef key) {
                    keys.add(key);
                }
            });
        }

        Document id = new Document();
        keys.forEach(key -> id.append(key.columnName(), "$" + key.columnName()));
        // With no keys, as with aggregates only, _id is null, and one group covers all matched
        // documents.
        Document group = new Document("_id", id.isEmpty() ? null : id);
        Document project = new Document("_id", 0);
        for (Expression column : columns) {
            String name = outputName(column);
            Expression value = unalias(column);
            if (value instanceof AggregateFunction aggregate) {
                group.append(name, aggregate.toDocument());
                project.append(name, 1);
            } else if (value instanceof ColumnRef ref) {
                // A plain column must match a key by ColumnRef.matches. The matching key, not the
                // written reference, decides the projected path, because after $group the original
                // field exists only inside _id.
                ColumnRef key = keys.stream().filter(ref::matches).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(ref + " must be present in GROUP BY"));
                project.append(name, "$" + new ColumnAlias(key).columnName());
            } else {
                throw new IllegalArgumentException(value + " cannot be selected with GROUP BY or DISTINCT");
            }
        }
        for (AggregateFunction aggregate : havingAggregates) {
            // putIfAbsent keeps a selected field that has the same describe() name. For example,
            // SUM(x) that is both selected without an alias and used in HAVING is computed once.
            group.putIfAbsent(aggregate.describe(), aggregate.toDocument());
        }

        stages.add(new Document("$group", group));
        // HAVING runs on the $group output, before $project renames or drops fields, so it still
        // sees the aggregates used only in HAVING.
        if (having != null) {
            stages.add(new Document("$match", having));
        }
        stages.add(new Document("$project", project));
    }

    /** The selected columns, or null for *. */
    private Document projection() {
        // Any * keeps all fields, so no $project stage is added.
        if (columns.stream().anyMatch(column -> column instanceof StarExpression)) {
            return null;
        }
        Document project = new Document("_id", 0);
        for (Expression column : columns) {
            // Without grouping, only plain columns, with or without an alias, can be selected.
            if (!(unalias(column) instanceof ColumnRef ref)) {
                throw new IllegalArgumentException(unalias(column) + " cannot be selected");
            }
            String name = outputName(column);
            // An unaliased column keeps its name with 1. An alias copies the field, so a AS b
            // gives b: "$a".
            project.append(name, name.equals(ref.columnName()) ? 1 : "$" + ref.columnName());
        }
        return project;
    }

    private static Expression unalias(Expression column) {
        // An alias is an OperationNode with an AliasExpr operation, and its first argument is the
        // aliased expression.
        return column instanceof OperationNode node && node.getOperation() instanceof AliasExpr ? node.getArguments().getExpression(0) : column;
    }

    private static String outputName(Expression column) {
        if (column instanceof OperationNode node && node.getOperation() instanceof AliasExpr alias) {
            return alias.getAlias();
        }
        // Unaliased aggregates are named by describe(), the same name that HAVING aggregates get.
        // Other columns are named by their text.
        return column instanceof AggregateFunction aggregate ? aggregate.describe() : column.toString();
    }

    /**
     * Points the names in a HAVING condition at the group's output: an alias of an aggregate,
     * a GROUP BY column (ColumnAlias) or an aggregate (AggregateWrapper).
     */
    Expression resolveHaving(Expression condition) {
        // An aggregate in HAVING is wrapped in an AggregateWrapper node around itself.
        if (condition instanceof AggregateFunction aggregate) {
            return ExpressionBuilder.operation(new AggregateWrapper(aggregate), List.of(condition));
        }
        if (condition instanceof ColumnRef ref) {
            // A name equal to a select alias, ignoring case, refers to that column. An aliased
            // non-column is returned as the whole alias node, and an aliased column is swapped for
            // the column it names.
            for (Expression column : columns) {
                if (column instanceof OperationNode node && node.getOperation() instanceof AliasExpr alias && alias.getAlias().equalsIgnoreCase(ref.columnName())) {
                    if (!(unalias(column) instanceof ColumnRef aliased)) {
                        return column;
                    }
                    ref = aliased;
                }
            }
            return ExpressionBuilder.operation(new ColumnAlias(ref), List.of(ref));
        }
        if (condition instanceof OperationNode node) {
            // Any other operation keeps its operator, and each argument is resolved recursively.
            // The node is changed in place.
            node.setOperation(node.getOperation(), new ArgumentList(node.getArguments().stream().map(this::resolveHaving).toList()));
        }
        return condition;
    }

    void setColumns(ArgumentList columns) {
        this.columns = columns;
    }

    void setSource(Expression source) {
        this.source = source;
    }

    void setWhere(Expression condition) {
        // The builder gets this query and the clause name. Visiting the condition leaves the
        // $match document as its result.
        ClauseBuilder builder = new ClauseBuilder(this) {
            @Override
            protected String clauseName() {
                return "WHERE";
            }
        };
        condition.accept(builder);
        where = (Document) builder.getResult();
    }

    void setGroupBy(Expression groupBy) {
        this.groupBy = (ArgumentList) groupBy;
    }

    /** Whether GROUP BY names a column more than once, so that its keys must be made distinct. */
    boolean hasDistinctGroupKeys() {
        // Counts distinct keys by equals: GROUP BY a, a has two entries but one distinct, so the
        // result is true. groupBy must be set before this is called.
        return groupBy.stream().distinct().count() < groupBy.size();
    }

    void setDistinctGroupBy(Expression distinctGroupBy) {
        this.distinctGroupBy = (ArgumentList) distinctGroupBy;
    }

    /**
     * Returns a new set on each call, in key order with repeats collapsed. Every key is cast to
     * ColumnRef.
     */
    Set<ColumnRef> getGroupByColumns() {
        Set<ColumnRef> keys = new LinkedHashSet<>();
        ArgumentList list = distinctGroupBy != null ? distinctGroupBy : groupBy;
        if (list != null) {
            list.forEach(key -> keys.add((ColumnRef) key));
        }
        return keys;
    }

    void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    void setHaving(Document having) {
        this.having = having;
    }

    void setHavingAggregates(Set<AggregateFunction> havingAggregates) {
        this.havingAggregates = havingAggregates;
    }

    void setHavingGroupKeys(Set<ColumnRef> havingGroupKeys) {
        this.havingGroupKeys = havingGroupKeys;
    }

    void setOrderBy(Document orderBy) {
        this.orderBy = orderBy;
    }

    void setLimit(long limit) {
        this.limit = limit;
    }

    void setOffset(long offset) {
        this.offset = offset;
    }

    /** The statement's text. */
    @Override
    public String toString() {
        // Slices the SQL from the start of the context's first token to the end of its last token,
        // inclusive, so a subquery prints only its own text.
        return sql.substring(context.getStart().getStartIndex(), context.getStop().getStopIndex() + 1);
    }
}
