/*
 * Tests document comparison under configurable rules: excluded paths, number equality across
 * types, a float tolerance, and treating a null field as missing. Two helpers build a config in
 * which only three flags vary, and run the comparator on converted documents. The other tests call
 * diff and ValueComparator.areEqual directly, so the same rules are checked on those entry points
 * too.
 */
package app.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import app.compare.CompareMode;
import app.compare.ComparisonConfigData;
import app.compare.FieldMatch;
import app.compare.FieldMatchList;
import app.compare.MatchType;
import t3.utils.bson.DocumentConverter;
import t3.utils.text.compare.ValueComparator;

class DocumentComparatorTest {

    /**
     * Compares all fields with a limit of 1000 and the default float tolerance; the remaining
     * arguments stay null or fixed in every test.
     */
    static ComparisonConfigData options(boolean numbersEqual, boolean tolerance, boolean nullAsMissing) {
        return new ComparisonConfigData(null, null, true, null, CompareMode.ALL_FIELDS, null, null, 1000, numbersEqual, tolerance,
                ComparisonConfigData.DEFAULT_FLOAT_TOLERANCE, nullAsMissing);
    }

    /**
     * True means the comparator found a difference; both documents are converted first, and paths
     * matched by excluded are skipped.
     */
    static boolean differs(Document source, Document target, ComparisonConfigData options, FieldMatchList excluded) {
        return new DocumentComparator(options).compareFieldsWithMatches(DocumentConverter.fromDocument(source),
                DocumentConverter.fromDocument(target), excluded);
    }

    @Test
    void excludedFieldsMatchByPathOrAnyOccurrence() {
        FieldMatchList excluded = new FieldMatchList(
                List.of(new FieldMatch("a.b", MatchType.ABSOLUTE_PATH), new FieldMatch("c", MatchType.ANY_OCCURRENCE)));
        // "a.b" matches only its own path, so "a.bc" and "a" do not; "c" matches as any whole
        // segment, so "c", "x.c" and "c.y" match but "xc" and "x.cc" do not.
        assertEquals(List.of(true, false, false, true, true, true, false, false),
                List.of("a.b", "a.bc", "a", "c", "x.c", "c.y", "xc", "x.cc").stream().map(excluded::matchesPath).toList());
        ComparisonConfigData options = options(false, false, true);
        // Both differences sit at excluded paths, a.b and x.c, so nothing differs; a.d below is
        // not excluded and does differ.
        assertFalse(differs(new Document("a", new Document("b", 1)).append("x", new Document("c", 1)),
                new Document("a", new Document("b", 2)).append("x", new Document("c", 2)), options, excluded));
        assertTrue(differs(new Document("a", new Document("d", 1)), new Document("a", new Document("d", 2)), options, excluded));
    }

    @Test
    void numbersEqualAcrossTypesAndWithinTolerance() {
        // Without numbersEqual, int 1 differs from double 1.0 and long 1; with it they compare by
        // value, yet 2.0 still differs.
        Document one = new Document("n", 1);
        assertTrue(differs(one, new Document("n", 1.0), options(false, false, true), new FieldMatchList()));
        assertTrue(differs(one, new Document("n", 1L), options(false, false, true), new FieldMatchList()));
        assertFalse(differs(one, new Document("n", 1.0), options(true, false, true), new FieldMatchList()));
        assertFalse(differs(one, new Document("n", 1L), options(true, false, true), new FieldMatchList()));
        assertTrue(differs(one, new Document("n", 2.0), options(true, false, true), new FieldMatchList()));
        // Only the tolerance flag lets 1.0 equal 1.0000001, and 1.001 still differs, so it lies
        // outside the default tolerance.
        Document x = new Document("x", 1.0);
        assertTrue(differs(x, new Document("x", 1.0000001), options(false, false, true), new FieldMatchList()));
        assertFalse(differs(x, new Document("x", 1.0000001), options(false, true, true), new FieldMatchList()));
        assertTrue(differs(x, new Document("x", 1.001), options(false, true, true), new FieldMatchList()));
    }

    @Test
    void diffListsEachDifferingFieldOnce() {
        // Each differing field is listed once, with an array element's index as its last segment:
        // "a" (1 vs 2) and "b.1" (2 vs 3); equal "c" and b.0 are absent.
        List<FieldDifference> differences = new DocumentComparator().diff(DocumentConverter.fromDocument(
                new Document("a", 1).append("b", List.of(1, 2)).append("c", 3)), DocumentConverter.fromDocument(
                new Document("a", 2).append("b", List.of(1, 3)).append("c", 3)));
        assertEquals(List.of("a", "b.1"), differences.stream().map(d -> d.source.orElseThrow().getPath()).toList());
    }

    @Test
    void nullIsMissingOnlyWhenTheOptionSaysSo() {
        Document withNull = new Document("a", 1).append("b", null);
        Document without = new Document("a", 1);
        // A null b equals a missing b only with nullAsMissing on; null options acts like the flag
        // off, and a real value 2 still differs from a missing field.
        assertTrue(ValueComparator.areEqual(withNull, without, options(false, false, true)));
        assertFalse(ValueComparator.areEqual(withNull, without, options(false, false, false)));
        assertFalse(ValueComparator.areEqual(withNull, without, null));
        assertFalse(ValueComparator.areEqual(new Document("a", 1).append("b", 2), without, options(false, false, true)));
    }
}
