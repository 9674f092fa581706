/*
 * Tests how CollectionMapping turns parsed documents into SQL tables and rows under each
 * ObjectMode. It also covers arrays mapped to child rows or fixed columns, type mismatches, and a
 * mapping round-tripped through its map form. export prints the bound tables and then each row
 * that processSession returns for each document. One SqlRecordSession is shared across the
 * documents, and its warnings go into a list the caller supplies.
 */
package t3.utils.sqlexport.mongomappings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import app.utils.document.DocumentRoot;
import t3.sqlnosql.tosql.SqlType;
import t3.utils.bson.DocumentConverter;

class FieldMappingTest {

    /**
     * Each JSON string is parsed as a Document and converted to a DocumentRoot.
     */
    static List<DocumentRoot> parse(String... documents) {
        return List.of(documents).stream().map(d -> DocumentConverter.fromDocument(Document.parse(d))).toList();
    }

    /** The tables with their columns, then each row as table{column=value, ...}. */
    static String export(CollectionMapping mapping, List<DocumentRoot> documents, List<String> warnings) {
        StringBuilder result = new StringBuilder();
        mapping.bind().getTables().forEach(t -> result.append(t.getName())
                .append(t.getColumns().stream().map(c -> c.name() + " " + c.getSqlType()).toList()).append('\n'));
        // One session serves every document, so the generated IDs keep counting 1, 2, ... across
        // documents.
        SqlRecordSession session = new SqlRecordSession(warnings::add);
        for (DocumentRoot document : documents) {
            // Each row is labelled with the table of its first column, and its entries print in
            // the row map's own order, which can differ from the table's column order.
            mapping.processSession(session, document).getRows().forEach(row -> result.append(row.keySet().iterator().next().table().getName())
                    .append(row.entrySet().stream().map(e -> e.getKey().name() + "=" + e.getValue()).collect(Collectors.joining(", ", "{", "}"))).append('\n'));
        }
        return result.toString();
    }

    /**
     * This overload infers the mapping from the same documents it exports and discards the
     * warnings.
     */
    static String export(ObjectMode mode, List<DocumentRoot> documents) {
        return export(CollectionMapping.create("orders", documents, mode), documents, new ArrayList<>());
    }

    @Test
    void embedsOrLinksObjects() {
        List<DocumentRoot> documents = parse("{_id: 7, customer: {name: 'Ann'}}", "{_id: 8, customer: null}");
        // EMBED_OBJECTS flattens customer into customer_name, and a null customer gives a null
        // column.
        assertEquals("""
                orders[ID INT64, _id INT32, customer_name TEXT]
                orders{ID=1, _id=7, customer_name=Ann}
                orders{ID=2, _id=8, customer_name=null}
                """, export(ObjectMode.EMBED_OBJECTS, documents));
        // With LINK_OBJECTS_ON_CHILD, the child row holds the parent's ID, and a null customer
        // produces no child row.
        assertEquals("""
                orders[ID INT64, _id INT32]
                orders_customer[ID INT64, orders_ID INT64, name TEXT]
                orders{ID=1, _id=7}
                orders_customer{ID=1, orders_ID=1, name=Ann}
                orders{ID=2, _id=8}
                """, export(ObjectMode.LINK_OBJECTS_ON_CHILD, documents));
        // With LINK_OBJECTS_ON_PARENT, the parent holds customer_ID; for a null customer that
        // column is left out of the row rather than set to null.
        assertEquals("""
                orders[ID INT64, _id INT32, customer_ID INT64]
                orders_customer[ID INT64, name TEXT]
                orders{ID=1, _id=7, customer_ID=1}
                orders_customer{ID=1, name=Ann}
                orders{ID=2, _id=8}
                """, export(ObjectMode.LINK_OBJECTS_ON_PARENT, documents));
    }

    @Test
    void putsArrayElementsIntoRowsOrColumns() {
        List<DocumentRoot> documents = parse("{_id: 1, items: [{sku: 'a', tags: ['new']}, {sku: 'b'}], codes: ['x', 'y']}");
        CollectionMapping mapping = CollectionMapping.create("orders", documents, ObjectMode.EMBED_OBJECTS);
        FieldMapping codes = mapping.findByPath(new String[] {"codes"});
        // codes is remapped to one column (codes_0), so the second element 'y' is dropped with a
        // warning.
        mapping.replaceChild(codes, new ArrayColumnsMapping(codes.getColumn(), 1));
        List<String> warnings = new ArrayList<>();
        // items has its own child table for tags, so orders_items also gets an ID column. The
        // scalar tags elements land in a column named String.
        assertEquals("""
                orders[ID INT64, _id INT32, codes_0 TEXT]
                orders_items[orders_ID INT64, INDEX INT32, sku TEXT, ID INT64]
                orders_items_tags[orders_items_ID INT64, INDEX INT32, String TEXT]
                orders{ID=1, _id=1, codes_0=x}
                orders_items{ID=1, orders_ID=1, sku=a, INDEX=0}
                orders_items_tags{orders_items_ID=1, String=new, INDEX=0}
                orders_items{ID=2, orders_ID=1, sku=b, INDEX=1}
                """, export(mapping, documents, warnings));
        assertEquals(List.of("Document 1, codes: Array has 2 elements, 1 columns. Skipping the rest."), warnings);
    }

    @Test
    void warnsOfTypeMismatch() {
        List<DocumentRoot> documents = parse("{_id: 1, qty: 2, code: '5'}", "{_id: 2, qty: 3, code: '5x'}", "{_id: 3, qty: 'two'}");
        CollectionMapping mapping = CollectionMapping.create("orders", documents, ObjectMode.EMBED_OBJECTS);
        ((ValueMapping) mapping.findByPath(new String[] {"code"})).getBinding().type = SqlType.INT32;
        List<String> warnings = new ArrayList<>();
        assertEquals("""
                orders[ID INT64, _id INT32, qty INT32, code INT32]
                orders{ID=1, _id=1, qty=2, code=5}
                orders{ID=2, _id=2, qty=3, code=null}
                orders{ID=3, _id=3, qty=null, code=null}
                """, export(mapping, documents, warnings));
        assertEquals(List.of("Document 2, code: Cannot convert value of MongoDB type 'String' to SQL type 'INT32'. Skipping it.",
                "Document 3, qty: Value has unexpected type 'String'. Using 'null'."), warnings);
    }

    @Test
    void savesAndLoadsMapping() {
        List<DocumentRoot> documents = parse("{_id: 1, status: 'open', customer: {name: 'Ann'}, items: [{sku: 'a'}], note: 'n'}");
        CollectionMapping mapping = CollectionMapping.create("orders", documents, ObjectMode.EMBED_OBJECTS);
        // The changes below (table name, parent link, index column name, column name, ignored
        // field, root property) should all survive the round trip.
        mapping.getRelationship().setTableName("sales");
        FieldMapping.applyObjectMode(mapping.findByPath(new String[] {"customer"}), ObjectMode.LINK_OBJECTS_ON_PARENT);
        ((ArrayRowsMapping) mapping.findByPath(new String[] {"items"})).setRequestedIndexColumnName("POS");
        ((ValueMapping) mapping.findByPath(new String[] {"status"})).getBinding().name = "state";
        mapping.findByPath(new String[] {"note"}).setIgnored(true);
        mapping.getRootProperties().put("dropTables", true);

        // The mapping goes through toMap, JSON text and Document.parse, so only values that JSON
        // can hold carry over; null is passed as the parent.
        CollectionMapping loaded = (CollectionMapping) FieldMapping.createFromMap(null, Document.parse(new Document(mapping.toMap()).toJson()));
        String expected = """
                sales[ID INT64, _id INT32, state TEXT, customer_ID INT64]
                sales_customer[ID INT64, name TEXT]
                sales_items[sales_ID INT64, POS INT32, sku TEXT]
                sales{ID=1, _id=1, state=open, customer_ID=1}
                sales_customer{ID=1, name=Ann}
                sales_items{sales_ID=1, sku=a, POS=0}
                """;
        assertEquals(expected, export(mapping, documents, new ArrayList<>()));
        // The loaded mapping must export exactly as the original does, with note left out by both.
        assertEquals(expected, export(loaded, documents, new ArrayList<>()));
        assertEquals(Map.of("dropTables", true), loaded.getRootProperties());
    }
}
