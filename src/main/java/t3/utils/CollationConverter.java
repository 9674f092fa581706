/*
 * Builds the driver's Collation from a collation document and encodes plain documents as BSON.
 * toCollation sets locale and the four boolean options straight away, then adds caseFirst,
 * strength, alternate and maxVariable only when their keys are present. Any runtime failure while
 * reading or building is reported as an IndexException that quotes the document as JSON.
 */
package t3.utils;

import org.bson.BsonDocument;
import org.bson.Document;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationAlternate;
import com.mongodb.client.model.CollationCaseFirst;
import com.mongodb.client.model.CollationMaxVariable;
import com.mongodb.client.model.CollationStrength;

/**
 * Converts collation documents as the server writes them, and documents to BSON.
 */
public final class CollationConverter {

    private CollationConverter() {
    }

    /**
     * The driver's collation of a collation document, such as { locale: "en", strength: 2 }.
     */
    public static Collation toCollation(Document document) throws IndexException {
        try {
            // Absent boolean keys read as null, which leaves those options unset in the builder.
            Collation.Builder builder = Collation.builder().locale(document.getString("locale"))
                    .caseLevel(document.getBoolean("caseLevel"))
                    .numericOrdering(document.getBoolean("numericOrdering"))
                    .normalization(document.getBoolean("normalization"))
                    .backwards(document.getBoolean("backwards"));
            if (document.containsKey("caseFirst")) {
                builder.collationCaseFirst(CollationCaseFirst.fromString(document.getString("caseFirst")));
            }
            if (document.containsKey("strength")) {
                // Reading through Number accepts Integer, Long or Double, so 2.0 gives strength 2;
                // an unknown level throws and is caught below.
                builder.collationStrength(CollationStrength.fromInt(((Number) document.get("strength")).intValue()));
            }
            if (document.containsKey("alternate")) {
                builder.collationAlternate(CollationAlternate.fromString(document.getString("alternate")));
            }
            if (document.containsKey("maxVariable")) {
                builder.collationMaxVariable(CollationMaxVariable.fromString(document.getString("maxVariable")));
            }
            return builder.build();
        } catch (RuntimeException e) {
            // A wrong value type (ClassCastException) or unknown option text both end up here with
            // the offending document shown.
            throw new IndexException("Invalid collation " + document.toJson() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The document as a BsonDocument, its values encoded by the driver's default codecs.
     */
    public static BsonDocument convert(Document document) {
        // Values are encoded by the driver's default codec registry.
        return document.toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry());
    }
}
