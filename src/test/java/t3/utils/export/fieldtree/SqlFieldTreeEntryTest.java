/*
 * Builds an export field tree from field statistics and checks the type summary of a field whose
 * types differ between documents. Column name, SQL type and check state are set on one entry, and
 * the tree is then saved to a map and loaded back. The loaded tree must keep those settings and
 * the dotted paths of every entry.
 */
package t3.utils.export.fieldtree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import app.utils.document.DocumentNode;
import t3.eldanex.gui.check.CheckState;
import t3.sqlnosql.tosql.SqlType;
import t3.utils.analysis.FieldTypeStats;
import t3.utils.bson.DocumentConverter;

class SqlFieldTreeEntryTest {

    /**
     * Mirrors the node tree into entries depth first, adding each child before its own children.
     */
    static void addFields(SqlFieldTreeEntry entry, DocumentNode field) {
        for (DocumentNode child : field.getChildren()) {
            SqlFieldTreeEntry childEntry = new SqlFieldTreeEntry(child);
            entry.addChild(childEntry);
            addFields(childEntry, child);
        }
    }

    @Test
    void summarisesSavesAndLoadsFields() {
        SqlFieldTreeEntry tree = new SqlFieldTreeEntry(null);
        addFields(tree, FieldTypeStats.analyze("orders", List.of("{qty: 1, customer: {name: 'a'}}", "{qty: 2}", "{qty: 'x'}", "{qty: 3}").stream()
                .map(d -> DocumentConverter.fromDocument(Document.parse(d))).toList()));
        SqlFieldTreeEntry qty = (SqlFieldTreeEntry) tree.getChild("qty");
        // qty is an int in 3 of the 4 documents, so the summary is INT32 with a share of 3/4 =
        // 0.75.
        assertEquals("INT32 (0.75)", qty.getTypeSummary());
        qty.setColumnName("quantity");
        qty.setColumnType(SqlType.INT64);
        qty.setCheckState(CheckState.CHECKED);

        SqlFieldTreeEntry loaded = (SqlFieldTreeEntry) TreeEntry.createFromMap(tree.toMap());
        // The root was built with no node, so its label is empty.
        assertEquals("", loaded.getLabel());
        SqlFieldTreeEntry loadedQty = (SqlFieldTreeEntry) loaded.getChild("qty");
        assertEquals(List.of("quantity", SqlType.INT64, CheckState.CHECKED), List.of(loadedQty.getColumnName(), loadedQty.getColumnType(), loadedQty.getCheckState()));
        // getAllEntries lists entries below the root depth first, each by its dotted path, and
        // leaves out the root itself.
        assertEquals(List.of("qty", "customer", "customer.name"), loaded.getAllEntries().stream().map(TreeEntry::getPath).toList());
    }
}
