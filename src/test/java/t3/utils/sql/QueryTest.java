package t3.utils.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import stubs.MongoStandIn;
import t3.utils.error.TranslationException;

class QueryTest {

    /**
     * The stages' JSON is joined with ", " and double quotes are swapped for single ones so the
     * expected strings need no escaping; a quote inside a value, as in It's, therefore shows up
     * unescaped.
     */
    private static String pipeline(String sql) {
        return Query.parse(sql).getPipeline().stream().map(Document::toJson).collect(Collectors.joining(", ")).replace("\"", "'");
    }

    @Test
    void whereCombinesAndOrLikeGlobIn() {
        // AND binds tighter than OR, giving four OR branches. In LIKE, '_' becomes '.' and '%'
        // becomes '.*', the escaped '!%' stays a literal percent, and the match ignores case
        // ('i'). GLOB keeps case (''). NOT becomes $nor, IS NULL becomes $eq null, and the doubled
        // quote in 'It''s' becomes one quote.
        assertEquals("{'$match': {'$or': [{'$and': [{'age': {'$gt': 30}}, {'city': {'$nin': ['Rome', 'It's']}}]}, "
                + "{'name': {'$regularExpression': {'pattern': '^j.n\\\\%.*$', 'options': 'i'}}}, "
                + "{'$nor': [{'name': {'$regularExpression': {'pattern': '^J.*$', 'options': ''}}}]}, {'age': {'$eq': null}}]}}",
                pipeline("select * from people where age > 30 and city not in ('Rome', 'It''s') or name like 'j_n!%%' escape '!'"
                        + " or not name glob 'J*' or age is null"));
    }

    @Test
    void groupByTranslatesEachAggregateAndHaving() {
        // Each aggregate becomes a $group accumulator named by its SQL text unless it has an
        // alias. COUNT(*) sums 1, COUNT(name) counts only values above null, STDEV is the sample
        // deviation and STDEVP the population one. The repeated GROUP BY key collapses to one.
        // MAX(score) appears only in HAVING, so it gets an accumulator but is not projected. The
        // alias town in HAVING resolves to _id.city.
        assertEquals("{'$group': {'_id': {'city': '$city'}, 'AVG(age)': {'$avg': '$age'}, 'n': {'$sum': 1}, "
                + "'COUNT(name)': {'$sum': {'$cond': [{'$gt': ['$name', null]}, 1, 0]}}, 'MAX(age)': {'$max': '$age'}, "
                + "'MIN(age)': {'$min': '$age'}, 'SUM(age)': {'$sum': '$age'}, 'STDEV(age)': {'$stdDevSamp': '$age'}, "
                + "'STDEVP(age)': {'$stdDevPop': '$age'}, 'MAX(score)': {'$max': '$score'}}}, "
                + "{'$match': {'$and': [{'n': {'$gt': 1}}, {'MAX(score)': {'$lt': 90}}, {'_id.city': {'$ne': 'Oslo'}}]}}, "
                + "{'$project': {'_id': 0, 'town': '$_id.city', 'AVG(age)': 1, 'n': 1, 'COUNT(name)': 1, 'MAX(age)': 1, "
                + "'MIN(age)': 1, 'SUM(age)': 1, 'STDEV(age)': 1, 'STDEVP(age)': 1}}",
                pipeline("SELECT city AS town, AVG(age), COUNT(*) AS n, count(name), MAX(age), MIN(age), SUM(age), STDEV(age), STDEVP(age)"
                        + " FROM people GROUP BY city, city HAVING n > 1 AND MAX(score) < 90 AND town <> 'Oslo'"));
    }

    @Test
    void orderByLimitOffsetAndDistinct() {
        // $skip is placed before $limit so the offset is applied first, and an ORDER BY term with
        // no direction sorts ascending (1).
        assertEquals("{'$match': {'age': {'$gte': 18}}}, {'$sort': {'age': -1, 'name': 1}}, {'$skip': 5}, {'$limit': 10}, "
                + "{'$project': {'_id': 0, 'who': '$name', 'age': 1}}",
                pipeline("SELECT name AS who, age FROM people WHERE age >= 18 ORDER BY age DESC, name LIMIT 10 OFFSET 5"));
        // DISTINCT becomes a $group with no accumulators, and here the $limit comes after the
        // $project.
        assertEquals("{'$group': {'_id': {'city': '$city'}}}, {'$project': {'_id': 0, 'city': '$_id.city'}}, {'$limit': 3}",
                pipeline("SELECT DISTINCT city FROM people LIMIT 3"));
        // The subquery's stages come first and the outer query's stages follow; each SELECT adds
        // its own $project.
        assertEquals("{'$match': {'age': {'$lt': 30}}}, {'$project': {'_id': 0, 'name': 1}}, {'$sort': {'name': 1}}, "
                + "{'$project': {'_id': 0, 'name': 1}}",
                pipeline("SELECT name FROM (SELECT name FROM people WHERE age < 30) ORDER BY name"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "INSERT INTO people VALUES (1)|INSERT/REPLACE statements are not supported",
            "delete from people where age > 3|DELETE statements are not supported",
            "SELECT 1|FROM clause must be present",
            "WITH x AS (SELECT a FROM t) SELECT a FROM x|WITH clause is not supported",
            "SELECT a FROM t UNION SELECT a FROM u|Compound SELECT statements are not supported",
            "EXPLAIN SELECT a FROM t|Unexpected token: EXPLAIN SELECT a FROM t",
            "SELECT a FROM t WHERE COUNT(*) > 1|unexpected COUNT(*) (AGGREGATE)",
            "SELECT a FROM t GROUP BY a HAVING b > 1|b must be present in GROUP BY",
            "SELECT UPPER(a) FROM t|aggregate function UPPER not supported",
            "SELECT a FROM t LIMIT 'x'|LIMIT must be a number",
            "SELECT a FROM WHERE a = 1|no viable alternative at input 'SELECTaFROMWHERE'" })
    void refusesWithTheTranslatorsMessage(String sql, String message) {
        // Only the start of the message is compared, so the translator may append details; the
        // last case shows the parser's message joining the tokens with no spaces.
        TranslationException e = assertThrows(TranslationException.class, () -> Query.parse(sql));
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }

    @Test
    void runsGroupedQueryAgainstTheServer() {
        // The server is stopped in finally even if the client cannot be created.
        MongoStandIn server = new MongoStandIn(0);
        try (MongoClient client = MongoClients.create(server.getUri())) {
            MongoDatabase database = client.getDatabase("test");
            database.getCollection("people").insertMany(List.of(
                    new Document("city", "Rome").append("age", 31), new Document("city", "Rome").append("age", 40),
                    new Document("city", "Rome").append("age", 52), new Document("city", "Rome").append("age", 20),
                    new Document("city", "Oslo").append("age", 35), new Document("city", "Oslo").append("age", 45),
                    new Document("city", "Oslo").append("age", 25), new Document("city", "Paris").append("age", 60)));

            // The filter age > 30 leaves Rome with 31, 40 and 52 (3), Oslo with 35 and 45 (2) and
            // Paris with 60 (1). HAVING n > 1 drops Paris, and n DESC puts Rome before Oslo. Each
            // result holds only the projected fields.
            assertEquals(List.of(new Document("city", "Rome").append("n", 3), new Document("city", "Oslo").append("n", 2)),
                    Query.parse("SELECT city, COUNT(*) AS n FROM people WHERE age > 30 GROUP BY city HAVING n > 1 ORDER BY n DESC")
                            .run(database));
        } finally {
            server.stop();
        }
    }
}
