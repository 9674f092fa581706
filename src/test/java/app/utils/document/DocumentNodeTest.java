/*
 * Checks trees of DocumentRoot and DocumentNode built by ShellJsonParser: resolving paths, text
 * and regex search, copies and structure comparison, diff states, and saving through maps and
 * XStream. Each test parses its own input with parse and shares no state with the others.
 */
package app.utils.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.junit.jupiter.api.Test;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import t3.utils.bson.DocumentConverter;
import t3.utils.bson.ShellJsonParser;
import t3.utils.parsing.JsonParseException;

class DocumentNodeTest {

	private static DocumentRoot parse(String json) throws JsonParseException {
		return new ShellJsonParser().parseDocumentSimple(json, false);
	}

	@Test
	void resolvesPathsAndLinks() throws JsonParseException {
		DocumentRoot root = parse("{ _id: 1, a: { b: [ 1, { c: 'x' } ] } }");
		// The leading "$." is accepted and dropped from getPath, and the array index 1 is a path
		// segment of its own.
		DocumentNode c = root.resolvePath("$.a.b.1.c");

		assertEquals("a.b.1.c", c.getPath());
		assertEquals(List.of("a", "b", "1", "c"), c.getPathSegments());
		assertSame(root, c.getRoot());
		// c's parent is the document at index 1 of b, whose container is the array b itself;
		// isParentArray holds for that element.
		assertSame(root.resolvePath("a.b"), c.getParent().getContainer());
		assertTrue(c.hasAncestor(root.getChild("a")));
		assertTrue(c.getParent().isParentArray());
		assertEquals("x", root.getValueAtPath("a.b.1.c"));
		// An index past the end or a missing name gives null rather than an exception.
		assertNull(root.resolvePath("a.b.5"));
		assertNull(root.resolvePath("a.nope.c"));

		// the same path in another document, matched by name and type at each step
		DocumentRoot other = parse("{ a: { b: [ 2, { c: 'y' } ] } }");
		assertEquals("y", other.resolveFrom(c.getPathNodes(), 0).getValue());
		// Here b is a document with a key "1" instead of an array, so the type check at that step
		// fails and nothing is found.
		assertNull(parse("{ a: { b: { 1: { c: 'z' } } } }").resolveFrom(c.getPathNodes(), 0));

		assertEquals(List.of(c), root.findByType(FieldType.STRING));
		// The three leaves are _id 1, b.0 = 1 and c = 'x'. Leaves whose value is not a String are
		// listed by name, giving "_id", "0", "x".
		assertEquals(3, root.flattenLeaves(true).size());
		assertEquals(List.of("_id", "0", "x"), ((List<DocumentNode>) root.getLeaves()).stream().map(n -> n.getValue() instanceof String ? (String) n.getValue() : n.getName()).toList());

		// the topmost ancestor is found by parents, also where no root is set
		assertSame(root, c.getTopmost());
		ArrayField top = new ArrayField("top");
		// This node has no root set, so getTopmost climbs parents to the outer ArrayField top.
		assertSame(top, new DocumentNode(new ArrayField(top, "b"), "c", FieldType.STRING, "x").getTopmost());

		// the name-sorted fields follow a removal by name
		assertEquals(2, root.getFieldArray().length);
		assertTrue(root.removeFieldByName("a"));
		assertEquals(List.of(root.getChild("_id")), List.of(root.getFieldArray()));
	}

	@Test
	void searchesRenderedText() throws JsonParseException {
		DocumentRoot root = parse("{ greeting: 'Hello World', n: 1 }");
		DocumentNode greeting = root.getChild("greeting");

		// The second argument makes the search case sensitive: "hello" matches "Hello" only when
		// it is false.
		assertTrue(root.containsText("hello", false));
		assertFalse(root.containsText("hello", true));
		// The offsets run over the rendered text, which begins with a quote. So in "\"Hello
		// World\"" the l's sit at 3, 4 and 10, and each pair ends one past its match.
		assertEquals(List.of(new Pair<>(3, 4), new Pair<>(4, 5), new Pair<>(10, 11)), greeting.findTextMatches("l", true));
		// Case-insensitive "WOR.D" matches "World" at 7 to 12.
		assertEquals(List.of(new Pair<>(7, 12)), greeting.findRegexMatches("WOR.D", false));
		// A search for a single space returns no matches.
		assertTrue(greeting.findTextMatches(" ", true).isEmpty());
	}

	@Test
	void comparesCopiesAndDiffStates() throws JsonParseException {
		DocumentRoot root = parse("{ _id: 1, a: { b: [ 1, 2 ] }, r: /x/i }");
		DocumentRoot copy = root.copyDocument();

		assertNotSame(root.resolvePath("a.b"), copy.resolvePath("a.b"));
		assertTrue(root.sameStructure(copy));
		assertEquals(DocumentConverter.toDocument(root), DocumentConverter.toDocument(copy));
		// Replacing the int 2 with the double 3.0 in the deep copy changes only the copy, and
		// sameStructure then fails.
		copy.resolvePath("a.b.1").setValue(3.0);
		assertFalse(root.sameStructure(copy));

		DocumentNode a = root.getChild("a");
		DocumentNode b = root.resolvePath("a.b");
		a.setDiffState(DiffState.SOURCE_ONLY_SOURCE_SIDE);
		b.setDiffState(DiffState.SOURCE_ONLY_SOURCE_SIDE);
		// From b, getTopSameDiffNode climbs to a, the highest ancestor with the same state; the
		// root, which has no state set, gives null.
		assertSame(a, b.getTopSameDiffNode());
		assertNull(root.getTopSameDiffNode());
		b.replaceDiffState(DiffState.SOURCE_ONLY);
		// replaceDiffState on b reaches b's elements too.
		assertEquals(DiffState.SOURCE_ONLY, root.resolvePath("a.b.0").getDiffState());
	}

	@Test
	void savesAndRestores() throws JsonParseException {
		DocumentRoot root = parse("{ _id: 1, a: { b: 'c' } }");
		DocumentNode b = root.resolvePath("a.b");

		Map map = b.toMap();
		// A leaf becomes a map of its type name, name and value, and fromMap rebuilds an equal
		// node of the same type.
		assertEquals(Map.of("type", "String", "name", "b", "value", "c"), map);
		DocumentNode restored = DocumentNode.fromMap(map);
		assertTrue(restored.valueEquals(b));
		assertEquals(FieldType.STRING, restored.getType());
		ArrayField a = ArrayField.fromMap(root.getChild("a").toMap());
		assertEquals("c", a.getFieldValue("b"));

		XStream xstream = new XStream();
		// AnyTypePermission lets XStream read back any class. The converters of all three classes
		// must be registered before writing or reading.
		xstream.addPermission(AnyTypePermission.ANY);
		DocumentRoot.registerConverters(xstream);
		ArrayField.registerConverters(xstream);
		DocumentNode.registerConverters(xstream);
		// The mapper resolves the stored member names bhO and aXO to the fields parent and key,
		// and the stored class name to DocumentRoot, so the XML reads back into a tree whose root
		// links are set again.
		assertEquals("parent", xstream.getMapper().realMember(DocumentNode.class, "bhO"));
		assertEquals("key", xstream.getMapper().realMember(DocumentRoot.class, "aXO"));
		String xml = xstream.toXML(root);
		assertEquals(DocumentRoot.class, xstream.getMapper().realClass("t3.utils.document.g"));
		DocumentRoot back = (DocumentRoot) xstream.fromXML(xml);
		assertEquals(DocumentConverter.toDocument(root), DocumentConverter.toDocument(back));
		assertSame(back, back.resolvePath("a.b").getRoot());
	}
}
