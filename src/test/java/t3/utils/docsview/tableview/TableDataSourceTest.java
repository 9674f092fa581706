/*
 * Builds table levels from converted documents and checks what each level shows. Columns are
 * gathered from every row with one shared type, and cells are rendered as text. A level can
 * navigate into an object, into an array, or into a column taken as an object, and it keeps a link
 * to its parent. Rows sort by a numeric field, can return to insertion order, and keep that order
 * when a level is rebuilt over new documents.
 */
package t3.utils.docsview.tableview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import app.utils.document.ArrayNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.utils.bson.DocumentConverter;

/**
 * The rules of a table level: its columns, its levels below and its order of rows.
 */
class TableDataSourceTest {

    /**
     * Converts each BSON Document into a DocumentRoot, keeping the argument order.
     */
    static List<DocumentRoot> roots(Document... documents) {
        List<DocumentRoot> roots = new ArrayList<>();
        for (Document document : documents) {
            roots.add(DocumentConverter.fromDocument(document));
        }
        return roots;
    }

    /**
     * Lists the level's column names in display order.
     */
    static List<String> names(TableDataSource level) {
        return level.getColumns().stream().map(LevelColumn::getName).toList();
    }

    /**
     * Renders every row of one column as text and throws if the level has no column of that name.
     */
    static List<String> cells(TableDataSource level, String column) {
        LevelColumn shown = level.findColumnNamed(column).orElseThrow();
        return level.getRows().stream().map(shown::textOf).toList();
    }

    @Test
    void columnsComeFromEveryRowWithTheTypeTheRowsAgreeOn() {
        TableDataSource level = TableDataSource.fromCollection(roots(new Document("a", 1).append("_id", 1).append("b", "x"),
                new Document("_id", 2).append("a", "s").append("c", new Document("d", 1))));
        // _id comes first, then the other names in the order first seen across rows. Row one gives
        // a and b, and row two adds c.
        assertEquals(List.of("_id", "a", "b", "c"), names(level));
        // a is an int in one row and a string in the other, so the column type is MIXED.
        assertEquals(FieldType.MIXED, level.findColumnNamed("a").get().getType());
        assertEquals(FieldType.OBJECT, level.findColumnNamed("c").get().getType());
        assertEquals(List.of("x", ""), cells(level, "b"));
        // A row without the field shows an empty cell, and a nested object shows as its field
        // count.
        assertEquals(List.of("", "{ 1 fields }"), cells(level, "c"));

        // A column added by config but present in no row still appears, with an empty cell for
        // each row.
        TableDataSource added = level.withConfig(level.getConfig().withColumns(Set.of(new ColumnSpec("z", FieldType.STRING))));
        assertEquals(List.of("", ""), cells(added, "z"));

        ArrayNode list = (ArrayNode) roots(new Document("_id", 3).append("list", List.of(1, new Document("x", 2)))).get(0).getChild("list");
        TableDataSource elements = TableDataSource.forArray(list);
        // An array level gets an index column #, a (value) column for each element, and then the
        // fields of any embedded documents.
        assertEquals(List.of("#", "(value)", "x"), names(elements));
        assertEquals(List.of("0", "1"), cells(elements, "#"));
        assertEquals(List.of("NumberInt(1)", "{ 1 fields }"), cells(elements, "(value)"));
        assertEquals(List.of("", "NumberInt(2)"), cells(elements, "x"));
    }

    @Test
    void opensObjectsArraysAndColumnsBelowALevelAndGoesBack() {
        List<DocumentRoot> page = roots(new Document("_id", 1).append("address", new Document("city", "c1")).append("tags", List.of("a", "b")),
                new Document("_id", 2).append("address", new Document("city", "c2").append("zip", 9)));
        TableDataSource top = TableDataSource.fromCollection(page);

        // Navigating into the second row's address gives a level over that single object, so city
        // shows only c2.
        TableDataSource address = top.navigateTo(page.get(1).getChild("address"));
        assertSame(page.get(1).getChild("address"), address.getSource());
        assertSame(top, address.getParent().orElseThrow());
        assertEquals(List.of("city", "zip"), names(address));
        assertEquals(List.of("c2"), cells(address, "city"));
        // Navigating to a scalar field opens no new level and returns the same level.
        assertSame(top, top.navigateTo(page.get(1).getChild("address").getChild("city")));

        TableDataSource tags = top.navigateTo(page.get(0).getChild("tags"));
        assertEquals(List.of("#", "(value)"), names(tags));
        assertEquals(List.of("a", "b"), cells(tags, "(value)"));

        // Taking the address column as OBJECT keeps _id and spreads the fields from all rows'
        // addresses into columns. A row without zip gets an empty cell.
        TableDataSource column = top.withTypeOf(top.findColumnNamed("address").get(), FieldType.OBJECT);
        assertEquals(List.of("_id", "city", "zip"), names(column));
        assertEquals(List.of("NumberInt(1)", "NumberInt(2)"), cells(column, "_id"));
        assertEquals(List.of("", "NumberInt(9)"), cells(column, "zip"));
        assertEquals("Documents>address>", column.getPathString());
        assertSame(top, column.getParent().orElseThrow());
    }

    /**
     * Reads each row's node as a DocumentRoot and takes its keyed value, which is the _id.
     */
    static List<Object> ids(TableDataSource level) {
        return level.getRows().stream().map(key -> ((DocumentRoot) key.getNode()).getKeyedValue()).toList();
    }

    @Test
    void rowsSortByNumberValueWithMissingLastAndKeepTheirOrderOnNewDocuments() {
        TableDataSource top = TableDataSource.fromCollection(roots(new Document("_id", 1).append("n", 10), new Document("_id", 2),
                new Document("_id", 3).append("n", 9.5), new Document("_id", 4).append("n", 100L), new Document("_id", 5).append("n", "x")));
        // Ascending order compares int 10, double 9.5 and long 100 as numbers. Then comes the
        // string "x", and then document 2, which has no n.
        assertEquals(List.of(3, 1, 4, 5, 2), ids(top.sortByField("n", SortOrder.ASCENDING)));
        TableDataSource descending = top.sortByField("n", SortOrder.DESCENDING);
        // Descending is the exact reverse of the ascending order, so the row without n comes
        // first.
        assertEquals(List.of(2, 5, 4, 1, 3), ids(descending));
        // NONE brings back the insertion order.
        assertEquals(List.of(1, 2, 3, 4, 5), ids(descending.sortByField("n", SortOrder.NONE)));

        app.utils.document.Document again = app.utils.document.Document.create();
        roots(new Document("_id", 6).append("n", 1), new Document("_id", 7).append("n", 2)).forEach(again::addChild);
        // A level built over new documents with the descending level as parent keeps that sort, so
        // 7 with n=2 comes before 6 with n=1.
        assertEquals(List.of(7, 6), ids(TableDataSource.forDocumentWithParent(again, descending)));
    }
}
