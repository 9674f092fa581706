/*
 * Runs PipelineRunner over two fixed order documents with one step kind per test, and checks what
 * lands in each target collection and in the log. Before each run, every operation is reset. The
 * orders are then fed through the runner one at a time, and each result is converted back to
 * Document and grouped by target collection name in the order the names first appear.
 * ReschemaToolTest reuses orders and run to compare its saved and loaded steps.
 */
package t3.eldanex.gui.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import app.utils.document.FieldType;
import t3.eldanex.gui.transform.AddFieldOperation;
import t3.eldanex.gui.transform.ChangeTypeOperation;
import t3.eldanex.gui.transform.ExtractArrayOperation;
import t3.eldanex.gui.transform.InsertRelationshipOperation;
import t3.eldanex.gui.transform.Operation;
import t3.eldanex.gui.transform.UnwindOperation;
import t3.utils.bson.DocumentConverter;

/** Each step kind as the runner applies it to the documents of shop.orders. */
class PipelineTest {
    /**
     * SOURCE is the input collection in shop. ORDERS and ITEMS are targets in database out, and
     * run keys its results by their names, orders and items.
     */
    static final CollectionInfo SOURCE = new CollectionInfo("orders", "test", "shop");
    static final CollectionInfo ORDERS = new CollectionInfo("orders", "test", "out");
    static final CollectionInfo ITEMS = new CollectionInfo("items", "test", "out");

    /**
     * Order 1's total '12' converts to a number, while order 2's 'n/a' does not. Order 1 has two
     * items and order 2 has one, three in all.
     */
    static List<Document> orders() {
        return List.of(
                new Document("_id", 1).append("total", "12").append("customer", new Document("name", "Ann"))
                        .append("items", List.of(new Document("sku", "a").append("qty", 2), new Document("sku", "b").append("qty", 1))),
                new Document("_id", 2).append("total", "n/a").append("customer", new Document("name", "Bo"))
                        .append("items", List.of(new Document("sku", "c").append("qty", 5))));
    }

    /** The documents written per target collection, with the log lines. */
    static Map<String, List<Document>> run(List<Operation> operations, List<String> log) {
        return run(operations, List.of(ORDERS), log);
    }

    /**
     * Takes the targets explicitly so callers with more than the orders target can pass their own
     * list.
     */
    static Map<String, List<Document>> run(List<Operation> operations, List<CollectionInfo> targets, List<String> log) {
        Map<String, List<Document>> written = new LinkedHashMap<>();
        // Resetting before the first document keeps state from an earlier run, such as the
        // relationship count checked below, from carrying over; ReschemaToolTest runs the same
        // operation objects more than once.
        operations.forEach(Operation::reset);
        for (Document order : orders()) {
            // Each order is converted to the runner's document form. getEntries maps every target
            // to the documents produced for it, and computeIfAbsent keeps the first-seen order of
            // target names.
            PipelineRunner.apply(operations, targets, SOURCE, DocumentConverter.fromDocument(order), log::add).getEntries()
                    .forEach((target, documents) -> documents.forEach(d -> written.computeIfAbsent(target.getName(), k -> new ArrayList<>()).add(DocumentConverter.toDocument(d))));
        }
        return written;
    }

    static List<Object> values(List<Document> documents, String field) {
        return documents.stream().map(d -> d.get(field)).toList();
    }

    @Test
    void addFieldBlankAndCopied() {
        // A blank default of type STRING adds note to every order, while the second rule places
        // buyer inside customer with the value copied from customer.name.
        List<Document> orders = run(List.of(new AddFieldOperation(ORDERS, "note", "", FieldType.STRING),
                new AddFieldOperation(ORDERS, "buyer", "customer", "customer.name")), new ArrayList<>()).get("orders");
        assertEquals(new Document("name", "Ann").append("buyer", "Ann"), orders.get(0).get("customer"));
        // The key order shows that the added field comes after all the source fields.
        assertEquals(List.of("_id", "total", "customer", "items", "note"), List.copyOf(orders.get(1).keySet()));
    }

    @Test
    void changeTypeUsesTheFallbackAndLogsIt() {
        List<String> log = new ArrayList<>();
        // Order 1's '12' becomes int 12. Order 2's 'n/a' fails, gets the fallback -1, and logs a
        // line that starts with its document number 2.
        List<Document> orders = run(List.of(new ChangeTypeOperation(ORDERS, "total", FieldType.NUMBER_INT, -1)), log).get("orders");
        assertEquals(List.of(12, -1), values(orders, "total"));
        assertEquals(List.of("2: field total is of type String and could not be converted. Using fallback value."), log);
    }

    @Test
    void insertRelationshipCountsDocuments() {
        // The relationship field n counts documents from 0, so the two orders get 0 and 1.
        assertEquals(List.of(0, 1), values(run(List.of(new InsertRelationshipOperation("n", ORDERS, ITEMS)), new ArrayList<>()).get("orders"), "n"));
    }

    @Test
    void extractArrayWithOneKeyPerDocument() {
        // With false, each order gets one key: orders receive items_foreignKey 0 and 1 and lose
        // items. Every element becomes an items document carrying its order's key (0, 0 for Ann's
        // two, 1 for Bo's) and holding the element under extractedValue.
        Map<String, List<Document>> written = run(List.of(new ExtractArrayOperation(ORDERS, ITEMS, "items", false)), new ArrayList<>());
        assertEquals(List.of(0, 1), values(written.get("orders"), "items_foreignKey"));
        assertEquals(false, written.get("orders").get(0).containsKey("items"));
        assertEquals(List.of(0, 0, 1), values(written.get("items"), "items_foreignKey"));
        assertEquals(new Document("sku", "c").append("qty", 5), written.get("items").get(2).get("extractedValue"));
    }

    @Test
    void unwindMakesADocumentPerElementRelatedToItsOrder() {
        // sku is marked included so that the value copied from each element's sku appears in its
        // items document.
        AddFieldOperation sku = new AddFieldOperation(ITEMS, "sku", "", "sku");
        sku.setIncluded(true);
        // The outer relationship numbers the orders 0 and 1 in field order. The inner one, with
        // the targets reversed and false, gives each unwound element its order's number, so items
        // a and b get 0 and c gets 1.
        Map<String, List<Document>> written = run(List.of(new InsertRelationshipOperation("order", ORDERS, ITEMS),
                new UnwindOperation(ITEMS, "items", List.of(sku, new InsertRelationshipOperation("order", ITEMS, ORDERS, false)))), new ArrayList<>());
        assertEquals(List.of(new Document("sku", "a").append("order", 0), new Document("sku", "b").append("order", 0),
                new Document("sku", "c").append("order", 1)), written.get("items"));
        assertEquals(List.of(0, 1), values(written.get("orders"), "order"));
    }

    @Test
    void unwindLeavesTheSourceFieldNamesToLaterSteps() {
        // Unwinding customer with no inner steps does not rename the field for later steps: the
        // AddField that follows still reads customer.name from each order.
        List<Document> orders = run(List.of(new UnwindOperation(ITEMS, "customer", List.of()),
                new AddFieldOperation(ORDERS, "buyer", "", "customer.name")), new ArrayList<>()).get("orders");
        assertEquals(List.of("Ann", "Bo"), values(orders, "buyer"));
    }
}
