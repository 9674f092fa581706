/*
 * Checks the validators the index editor uses. Each row pairs the Optional a validator answers for
 * a parsed shell-style document with the message expected, or with null when the input must pass.
 * The rows are computed while rules builds them, so an exception in a validator or the parser
 * fails the whole argument source, not a single case.
 */
package t3.eldanex.gui.index.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import app.utils.document.ArrayField;
import t3.utils.bson.ShellJsonParser;
import t3.utils.connman.version.ServerVersion;

/**
 * The rules the index editor checks keys and options by, as the user types them.
 */
class IndexValidatorsTest {

    /**
     * Reads shell syntax, so NumberInt and NumberLong give typed numbers.
     */
    static ArrayField doc(String json) throws Exception {
        return new ShellJsonParser().parseDocumentSimple(json, false);
    }

    static Stream<Arguments> rules() throws Exception {
        // geoHaystack is refused on 5.0.6 but accepted on 4.2.1 below.
        ServerVersion v5 = ServerVersion.of(5, 0, 6);
        // The number's type counts as well as its value: a plain 1.5 key is refused, a plain
        // weight 2 fails where NumberInt(10) passes, and plain bits 26 fails where NumberInt(26)
        // passes. A NumberLong(-5) or a string '60' for expireAfterSeconds, 'English' as language,
        // textIndexVersion 4, sphere version 4, and a bucketSize of 1 are all refused.
        return Stream.of(
                arguments(IndexOptionsValidator.validateKeys(doc("{a: NumberInt(1), b: 'text'}"), v5), null),
                arguments(IndexOptionsValidator.validateKeys(doc("{}"), v5), IndexOptionsValidator.fieldsMissingMessage()),
                arguments(IndexOptionsValidator.validateKeys(doc("{a: 1.5}"), v5), IndexType.invalidIndexTypeError("a", v5)),
                arguments(IndexOptionsValidator.validateKeys(doc("{loc: 'geoHaystack'}"), v5), IndexType.invalidIndexTypeError("loc", v5)),
                arguments(IndexOptionsValidator.validateKeys(doc("{loc: 'geoHaystack'}"), ServerVersion.parse("4.2.1")), null),
                arguments(IndexOptionsValidator.validateOptions(doc("{unique: true, expireAfterSeconds: NumberInt(60)}")), null),
                arguments(IndexOptionsValidator.validateOptions(doc("{expireAfterSeconds: NumberLong(-5)}")), IndexOptionsValidator.expireAfterErrorMessage()),
                arguments(IndexOptionsValidator.validateOptions(doc("{expireAfterSeconds: '60'}")), IndexOptionsValidator.expireAfterErrorMessage()),
                arguments(IndexOptionsValidator.validateOptions(doc("{hidden: 'yes'}")), IndexOptionsValidator.hiddenErrorMessage()),
                arguments(TextIndexOptionsValidator.validateTextOptions(doc("{weights: {a: NumberInt(10)}, default_language: 'en'}")), null),
                arguments(TextIndexOptionsValidator.validateTextOptions(doc("{weights: {a: NumberInt(0)}}")), TextIndexOptionsValidator.weightsErrorMessage()),
                arguments(TextIndexOptionsValidator.validateTextOptions(doc("{weights: {a: 2}}")), TextIndexOptionsValidator.weightsErrorMessage()),
                arguments(TextIndexOptionsValidator.validateTextOptions(doc("{weights: 'a'}")), TextIndexOptionsValidator.weightsErrorMessage()),
                arguments(TextIndexOptionsValidator.validateTextOptions(doc("{default_language: 'English'}")), Language.getDefaultLanguageErrorMessage()),
                arguments(TextIndexOptionsValidator.validateTextOptions(doc("{textIndexVersion: NumberInt(4)}")), TextIndexOptionsValidator.textIndexVersionErrorMessage()),
                arguments(GeoIndexOptionsValidator.validateGeoOptions(doc("{min: -90, max: 90, bits: NumberInt(26), 2dsphereIndexVersion: NumberInt(3)}")), null),
                arguments(GeoIndexOptionsValidator.validateGeoOptions(doc("{min: NumberInt(0)}")), GeoIndexOptionsValidator.minErrorMessage()),
                arguments(GeoIndexOptionsValidator.validateGeoOptions(doc("{bits: 26}")), GeoIndexOptionsValidator.bitsErrorMessage()),
                arguments(GeoIndexOptionsValidator.validateGeoOptions(doc("{2dsphereIndexVersion: NumberInt(4)}")), GeoIndexOptionsValidator.sphereVersionErrorMessage()),
                arguments(GeoIndexOptionsValidator.validateGeoOptions(doc("{bucketSize: NumberInt(1)}")), GeoIndexOptionsValidator.bucketSizeErrorMessage()));
    }

    @ParameterizedTest
    @MethodSource("rules")
    void reportsTheFirstBrokenRule(Optional<?> result, String expected) {
        // A null expectation becomes Optional.empty, so a passing row must answer an empty
        // Optional.
        assertEquals(Optional.ofNullable(expected), result);
    }
}
