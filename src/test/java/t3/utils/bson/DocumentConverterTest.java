/*
 * Checks that a BSON Document converts to a DocumentRoot tree and back with nothing lost. The tree
 * keeps _id as its keyed value and gives fields their int or decimal types. Each nested node links
 * to its root and its container, and dotted paths resolve through objects and array indexes.
 * Converting the whole root, one array node or one object node back gives values equal to the
 * source parts.
 */
package t3.utils.bson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;

class DocumentConverterTest {

	@Test
	void documentToTreeAndBack() {
		Document doc = new Document("_id", new ObjectId())
				.append("name", "n")
				.append("count", 3)
				.append("big", 4L)
				.append("price", Decimal128.parse("9.99"))
				.append("when", new Date(0))
				.append("data", new Binary((byte) 0, new byte[] { 1 }))
				.append("tags", Arrays.asList("a", new Document("x", 1), List.of(2.5)))
				.append("address", new Document("city", "c").append("geo", new Document("lat", 1.0)));

		DocumentRoot root = DocumentConverter.fromDocument(doc);

		assertFalse(root.isModified());
		assertEquals(doc.get("_id"), root.getKeyedValue());
		assertEquals(FieldType.NUMBER_INT, root.getChild("count").getType());
		assertEquals(FieldType.NUMBER_DECIMAL, root.getChild("price").getType());
		DocumentNode lat = root.resolvePath("address.geo.lat");
		assertEquals(1.0, lat.getValue());
		assertSame(root, lat.getRoot());
		assertEquals("address.geo.lat", lat.getPath());
		ArrayNode tags = (ArrayNode) root.getChild("tags");
		assertEquals(FieldType.OBJECT, tags.getAt(1).getType());
		assertSame(tags, tags.getAt(1).getContainer());
		// The path segment 1 is an array index, so tags.1.x reaches x inside the embedded document
		// that is the second element of tags.
		assertEquals(1, root.resolvePath("tags.1.x").getValue());

		// Comparing with equals checks every field, the field order and the nested types together,
		// so any type that changes on the round trip fails here.
		assertEquals(doc, DocumentConverter.toDocument(root));
		assertEquals(doc.get("tags"), DocumentConverter.convertArray(tags));
		assertEquals(doc.get("address"), DocumentConverter.convertObject((ArrayField) root.getChild("address")));
	}
}
