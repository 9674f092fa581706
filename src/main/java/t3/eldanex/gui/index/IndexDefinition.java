/*
 * Holds one index definition as two editable document trees: the ordered key fields and the
 * remaining index options, keyed by their server names. Each option's getter reads the options
 * tree and its setter creates, retypes or removes the matching node, so an absent node stands for
 * the default. toIndexOptions turns the options tree into driver IndexOptions, and equality,
 * hashing and difference checks all compare through that conversion. normalizeTextKeys splits a
 * server-style index description into keys and options, and toMap and fromMap move both trees to
 * and from a two-entry map of Documents.
 */
package t3.eldanex.gui.index;

import com.mongodb.MongoClient;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.IndexOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;

import t3.eldanex.gui.index.model.IndexType;
import t3.utils.CollationConverter;
import t3.utils.IndexException;
import t3.utils.bson.DocumentConverter;
import app.utils.document.ArrayField;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;

/**
 * Internal representation of an index
 */
public final class IndexDefinition {

    /**
     * Option field names used by the server; COLLATION_KEY is public so other code can look up the
     * same field.
     */
    private static final String NAME_KEY = "name";
    public static final String COLLATION_KEY = "collation";
    private static final String PARTIAL_FILTER_KEY = "partialFilterExpression";

    /**
     * Labels returned by getIndexType; TEXT_TYPE is also compared in getDescriptions to pick the
     * compound threshold.
     */
    private static final String TEXT_TYPE = "Text";
    private static final String WILDCARD_TYPE = "Wildcard";
    private static final String REGULAR_TYPE = "Regular";
    private static final String HASHED_TYPE = "Hashed";
    private static final String CLUSTERED_TYPE = "Clustered";
    private static final String GEOSPATIAL_TYPE = "Geospatial";
    /**
     * Both trees start empty, so the getters work on a new definition. setKeys and setOptions
     * replace these references outright, so a caller that keeps the passed root still shares it
     * with this definition.
     */
    private DocumentRoot keys = new DocumentRoot();
    private DocumentRoot options = new DocumentRoot();

    public IndexDefinition() {

    }

    /**
     * Builds new top-level roots and adds each top-level node's shallowCopy to them. Adding or
     * removing top-level fields on the copy therefore leaves this definition's lists unchanged.
     */
    public IndexDefinition copy() {
        IndexDefinition copy = new IndexDefinition();

        DocumentRoot copyKeys = copy.keys;

        for (DocumentNode key : keys.getChildren()) {
            copyKeys.addField(key.shallowCopy());
        }

        DocumentRoot copyOptions = copy.options;

        for (DocumentNode option : options.getChildren()) {
            copyOptions.addField(option.shallowCopy());
        }

        return copy;
    }

    /**
     * For text indices, MongoDB has key names that begin with '_fts'; this function takes those and converts
     * them back to user-friendly property names.
     *
     * @param indexElement A text index
     */
    public void normalizeTextKeys(DocumentRoot indexElement) {
        Objects.requireNonNull(indexElement);
        // The server lists index keys under "key"; every other field of the element is later kept
        // as an option.
        DocumentNode keysElement = indexElement.getChild("key");

        // When "key" is missing or is not a document, the keys tree is left unchanged, but the
        // element still becomes the options below.
        if (keysElement instanceof ArrayField) {
            // The cast relies on getChildren returning an ArrayList, because the loop inserts and
            // removes entries in that list directly.
            ArrayList<DocumentNode> keyElements = (ArrayList<DocumentNode>) ((ArrayField) keysElement).getChildren();

            boolean foundFTS = false;

            // This manipulates the document structures for text indices in place.
            for (int i = 0; i < keyElements.size(); i++) {
                DocumentNode keyElement = keyElements.get(i);
                // A text index's keys hold an "_fts" entry whose value is "text", followed by
                // "_ftsx". Seeing the "_fts" entry arms the rewrite for the "_ftsx" that follows.
                if (keyElement.getName().equals("_fts") && keyElement.getValue().equals("text")) {
                    foundFTS = true;
                } else {
                    // The "_ftsx" entry is only acted on after "_fts" has been seen. The removals
                    // below assume it sits directly after "_fts".
                    if (foundFTS && keyElement.getName().equals("_ftsx")) {
                        // Each field listed in "weights" becomes one text key, because a text
                        // index keeps its indexed field names in the weights rather than in the
                        // keys.
                        DocumentNode weightsElement = indexElement.getChild("weights");

                        if (weightsElement instanceof ArrayField) {
                            int j = 0;
                            for (DocumentNode weightElement : weightsElement.getChildren()) {
                                DocumentNode clone = new DocumentNode(keysElement, weightElement.getName(), FieldType.STRING, IndexType.TEXT.getDescription());
                                // Inserts each clone right after "_ftsx" in weight order. For
                                // example, with keys [_fts, _ftsx] and weights {title, body}, i is
                                // 1 and the clones land at 2 and 3, giving [_fts, _ftsx, title,
                                // body].
                                keyElements.add(++j + i, clone);
                            }
                        }

                        // Removing index i first drops "_ftsx", then i-1 drops "_fts". Reversing
                        // the order would remove the wrong entries, because the first removal
                        // shifts later items. The example ends as [title, body].
                        keyElements.remove(i);
                        keyElements.remove(i - 1);

                        // Only the first "_ftsx" is rewritten. Stopping here also keeps the loop
                        // from walking over the clones it just inserted.
                        break;
                    }
                }
            }

            // Copy all the keys into the keys element
            DocumentRoot newKeys = new DocumentRoot();
            // Moves the rewritten top-level key entries into a fresh root, which then becomes this
            // definition's keys.
            keysElement.getChildren().forEach(newKeys::addField);

            setKeys(newKeys);
        }

        // Removing "key" leaves only the option fields in the element. The element object itself,
        // weights included, then becomes the options tree without being copied.
        if (null != keysElement) {
            indexElement.removeField(keysElement);
        }

        // Add the rest to options
        setOptions(indexElement);
    }

    public DocumentRoot getKeys() {
        return keys;
    }

    public void setKeys(DocumentRoot keys) {
        this.keys = keys;
    }

    public DocumentRoot getOptions() {
        return options;
    }

    public void setOptions(DocumentRoot options) {
        this.options = options;
    }

    // **********************************************
    // Weight options
    // **********************************************

    public void addWeight(DocumentNode element) {
        // Adds the given node to the weights option, which is created when there is no weights
        // array.
        DocumentNode weightsOption = options.getChild("weights");

        // A "weights" field that exists but is not an array is dropped and replaced, so the cast
        // below always sees an ArrayField.
        if (!(weightsOption instanceof ArrayField)) {
            options.removeFieldByName("weights");
            weightsOption = new ArrayField(options, "weights");
            options.addField(weightsOption);
        }

        ((ArrayField) weightsOption).addField(element);
    }

    /**
     * A name with no matching weight leaves the array unchanged. A missing weights field does
     * nothing.
     */
    public void removeWeight(String key) {
        DocumentNode weightsOption = options.getChild("weights");

        if (weightsOption instanceof ArrayField) {
            ArrayField weightsArrayField = (ArrayField) weightsOption;
            weightsArrayField.removeFieldByName(key);
            removeWeightsIfEmpty(weightsArrayField);
        }
    }

    /**
     * Drops the weights option once its last entry goes, so toIndexOptions and the weight list do
     * not report an empty weights document.
     */
    private void removeWeightsIfEmpty(ArrayField weightsArrayField) {
        if (weightsArrayField.getChildren().isEmpty()) {
            options.removeField(weightsArrayField);
        }
    }

    /**
     * Never returns null. A missing or non-array weights option yields a new empty list.
     */
    public Collection getWeights() {
        DocumentNode option = options.getChild("weights");

        if (option instanceof ArrayField) {
            return option.getChildren();
        }

        return new ArrayList<>();
    }

    /**
     * A null argument keeps any existing weights. An empty collection still writes an empty
     * weights array, which toIndexOptions then skips.
     */
    public void setWeights(Collection weights) {
        if (weights == null) {
            return;
        }

        options.removeFieldByName("weights");

        ArrayField elements = new ArrayField(options, "weights");

        for (DocumentNode weight : (Collection<DocumentNode>) weights) {
            elements.addField(weight);
        }

        options.addField(elements);
    }

    // ************************************************
    // Name
    // ************************************************

    public String getName() {
        // Any non-string value, such as a number stored under "name", reads as no name.
        Object object = options.getFieldValue(NAME_KEY);
        if (object instanceof String) {
            return (String) object;
        }
        return null;
    }

    public void setName(String value) {
        // A null, empty or all-whitespace name clears the option, so toIndexOptions leaves the
        // driver name unset.
        if (value == null || value.trim().isEmpty()) {
            options.removeFieldByName(NAME_KEY);
        } else {
            DocumentNode element = options.getChild(NAME_KEY);
            if (element == null) {
                element = new DocumentNode(NAME_KEY, FieldType.STRING);
                options.addField(element);
            }
            // Retyping the existing node covers a name that was stored with a non-string type.
            element.setType(FieldType.STRING);
            element.setValue(value);
        }
    }

    // ************************************************
    // Unique
    // ************************************************

    public boolean isUnique() {
        // A missing "unique" field, or one holding a non-Boolean value, reads as false.
        Object object = options.getFieldValue("unique");
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        return false;
    }

    public void setUnique(Boolean value) {
        DocumentNode element = options.getChild("unique");

        // False and null both remove the field, so only a true flag is ever stored and absence
        // means false. The sparse, hidden and background setters below follow the same rule.
        if (value == null || !value) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("unique", FieldType.BOOLEAN, true));
            } else {
                element.setType(FieldType.BOOLEAN);
                element.setValue(true);
            }
        }
    }

    // ************************************************
    // Sparse
    // ************************************************

    public boolean isSparse() {
        // Reads as false unless the stored value is a Boolean true.
        Object object = options.getFieldValue("sparse");
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        return false;
    }

    public void setSparse(Boolean value) {
        DocumentNode element = options.getChild("sparse");

        if (value == null || !value) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("sparse", FieldType.BOOLEAN, true));
            } else {
                element.setType(FieldType.BOOLEAN);
                element.setValue(true);
            }
        }
    }

    // ************************************************
    // Hidden
    // ************************************************

    public boolean isHidden() {
        // Reads as false unless the stored value is a Boolean true.
        Object object = options.getFieldValue("hidden");
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        return false;
    }

    public void setHidden(Boolean value) {
        DocumentNode element = options.getChild("hidden");

        if (value == null || !value) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("hidden", FieldType.BOOLEAN, true));
            } else {
                element.setType(FieldType.BOOLEAN);
                element.setValue(true);
            }
        }
    }

    // ************************************************
    // ExpireAfterSeconds
    // ************************************************

    public Long getExpireAfterSeconds() {
        // Accepts any stored Number, so an int or double value is widened or truncated to a long.
        Object object = options.getFieldValue("expireAfterSeconds");
        if (object instanceof Number) {
            return ((Number) object).longValue();
        }
        return null;
    }

    public void setExpireAfterSeconds(Long value) {
        DocumentNode element = options.getChild("expireAfterSeconds");

        // Only null clears the option. A zero is stored as a long field and later passed on as an
        // expiry.
        if (value == null) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("expireAfterSeconds", FieldType.NUMBER_LONG, value));
            } else {
                element.setType(FieldType.NUMBER_LONG);
                element.setValue(value);
            }
        }
    }

    // ***********************************************
    // Background
    // ***********************************************

    public boolean isBackground() {
        // Reads as false unless the stored value is a Boolean true.
        Object object = options.getFieldValue("background");
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        return false;
    }

    public void setBackground(Boolean value) {
        DocumentNode element = options.getChild("background");

        if (value == null || !value) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("background", FieldType.BOOLEAN, true));
            } else {
                element.setType(FieldType.BOOLEAN);
                element.setValue(true);
            }
        }
    }

    // ***********************************************
    // Default Language
    // ***********************************************

    public String getDefaultLanguage() {
        Object object = options.getFieldValue("default_language");
        if (object instanceof String) {
            return (String) object;
        }
        return null;
    }

    public void setDefaultLanguage(String value) {
        DocumentNode element = options.getChild("default_language");

        // isBlank treats null, "" and whitespace-only strings alike, and each clears the option.
        if (StringUtils.isBlank(value)) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode(options, "default_language", FieldType.STRING, value));
            } else {
                element.setType(FieldType.STRING);
                element.setValue(value);
            }
        }
    }

    // ***********************************************
    // Language Override
    // ***********************************************

    public String getLanguageOverride() {
        Object object = options.getFieldValue("language_override");
        if (object instanceof String) {
            return (String) object;
        }
        return null;
    }

    public void setLanguageOverride(String value) {
        DocumentNode element = options.getChild("language_override");

        // A null or all-whitespace value clears the option.
        if (value == null || value.trim().isEmpty()) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("language_override", FieldType.STRING, value));
            } else {
                element.setType(FieldType.STRING);
                element.setValue(value);
            }
        }
    }

    // ***********************************************
    // Text Index Version
    // ***********************************************

    public Integer getTextIndexVersion() {
        Object object = options.getFieldValue("textIndexVersion");
        // Any stored Number is narrowed to an int, so 3L and 3.0 both read as 3.
        if (object instanceof Number) {
            return ((Number) object).intValue();
        }
        return null;
    }

    public void setTextIndexVersion(int value) {
        DocumentNode element = options.getChild("textIndexVersion");

        // The primitive parameter cannot be null, so 0 is the value that clears this option. A
        // stored text index version is therefore never zero.
        if (value == 0) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("textIndexVersion", FieldType.NUMBER_INT, value));
            } else {
                element.setType(FieldType.NUMBER_INT);
                element.setValue(value);
            }
        }
    }

    // ***********************************************
    // Min
    // ***********************************************

    public Double getMin() {
        // Any stored Number is widened to a double, so an int 10 reads as 10.0.
        Object object = options.getFieldValue("min");
        if (object instanceof Number) {
            return ((Number) object).doubleValue();
        }
        return null;
    }

    public void setMin(Double value) {
        DocumentNode element = options.getChild("min");

        // Null clears the option. Any other value, including 0.0, is stored with the NUMBER type.
        if (value == null) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("min", FieldType.NUMBER, value));
            } else {
                element.setType(FieldType.NUMBER);
                element.setValue(value);
            }
        }
    }

    // ***********************************************
    // Max
    // ***********************************************

    public Double getMax() {
        // Any stored Number is widened to a double.
        Object object = options.getFieldValue("max");
        if (object instanceof Number) {
            return ((Number) object).doubleValue();
        }
        return null;
    }

    public void setMax(Double value) {
        DocumentNode element = options.getChild("max");

        if (value == null) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("max", FieldType.NUMBER, value));
            } else {
                element.setType(FieldType.NUMBER);
                element.setValue(value);
            }
        }
    }

    // ***********************************************
    // Bits
    // ***********************************************

    public Integer getBits() {
        Object object = options.getFieldValue("bits");
        // Only an Integer instance is returned, so a value stored as a long or double reads as
        // null here.
        if (object instanceof Integer) {
            return (Integer) object;
        }
        return null;
    }

    public void setBits(Integer value) {
        DocumentNode element = options.getChild("bits");

        if (value == null) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("bits", FieldType.NUMBER_INT, value));
            } else {
                element.setType(FieldType.NUMBER_INT);
                element.setValue(value);
            }
        }
    }

    // ***********************************************
    // Sphere Index Version
    // ***********************************************

    public Integer getSphereIndexVersion() {
        Object object = options.getFieldValue("2dsphereIndexVersion");
        // Only an Integer instance counts, so a long or double value reads as null.
        if (object instanceof Integer) {
            return (Integer) object;
        }
        return null;
    }

    public void setSphereIndexVersion(Integer value) {
        DocumentNode element = options.getChild("2dsphereIndexVersion");

        if (value == null) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("2dsphereIndexVersion", FieldType.NUMBER_INT, value));
            } else {
                element.setType(FieldType.NUMBER_INT);
                element.setValue(value);
            }
        }
    }

    // ***********************************************
    // Bucket Size
    // ***********************************************

    public Double getBucketSize() {
        Object object = options.getFieldValue("bucketSize");

        // Only a Double instance counts, so an integer value stored under "bucketSize" reads as
        // null.
        if (object instanceof Double) {
            return (Double) object;
        }
        return null;
    }

    public void setBucketSize(Double value) {
        DocumentNode element = options.getChild("bucketSize");

        if (value == null) {
            options.removeField(element);
        } else {
            if (element == null) {
                options.addField(new DocumentNode("bucketSize", FieldType.NUMBER, value));
            } else {
                element.setType(FieldType.NUMBER);
                element.setValue(value);
            }
        }
    }

    // ***********************************************
    // Collation
    // ***********************************************

    public Collation getCollation() throws IndexException {
        // The stored collation fields are first turned into a BSON Document, then into a driver
        // Collation. A conversion failure surfaces as IndexException.
        ArrayField arrayField = getCollationDocument();
        if (arrayField == null) {
            return null;
        }
        return CollationConverter.toCollation(DocumentConverter.toDocument(arrayField));
    }

    public ArrayField getCollationDocument() {
        // Returns the stored field itself, so edits made through it change this definition's
        // collation.
        DocumentNode option = options.getChild("collation");
        if (option instanceof ArrayField) {
            return (ArrayField) option;
        }
        return null;
    }

    public void setCollation(Document value) {
        // The old collation is always removed first, so a null argument simply clears it.
        options.removeFieldByName("collation");

        if (value != null) {
            // The converted root's value is moved into an ArrayField named "collation", which
            // matches the type that getCollationDocument expects.
            ArrayField field = new ArrayField("collation");
            DocumentRoot document = DocumentConverter.fromDocument(value);
            document.setName("collation");
            field.setValue(document.getValue());
            options.addField(field);
        }
    }

    // ***********************************************
    // Index options
    // ***********************************************

    public IndexOptions toIndexOptions() throws IndexException {
        // Name, expiry, versions, language settings, weights, min, max, bits, partial filter,
        // collation and storage engine are passed on only when stored. The four flags are always
        // set, false when absent.
        IndexOptions indexOptions = new IndexOptions();

        if (getName() != null) {
            indexOptions.name(getName());
        }

        indexOptions.unique(isUnique());
        indexOptions.sparse(isSparse());
        indexOptions.hidden(isHidden());

        if (getExpireAfterSeconds() != null) {
            indexOptions.expireAfter(getExpireAfterSeconds(), TimeUnit.SECONDS);
        }

        indexOptions.background(isBackground());

        if (getTextIndexVersion() != null) {
            indexOptions.textVersion(getTextIndexVersion());
        }

        if (getDefaultLanguage() != null) {
            indexOptions.defaultLanguage(getDefaultLanguage());
        }

        if (getLanguageOverride() != null) {
            indexOptions.languageOverride(getLanguageOverride());
        }

        // Builds the weights document from each top-level weight node's name and value in list
        // order. For example, title:10 and body:2 become {title: 10, body: 2}.
        Collection weights = getWeights();

        if (weights != null && !weights.isEmpty()) {
            Document weightsDocument = new Document();

            for (DocumentNode weight : (Collection<DocumentNode>) weights) {
                weightsDocument.put(weight.getName(), weight.getValue());
            }

            indexOptions.weights(weightsDocument);
        }

        if (getMin() != null) {
            indexOptions.min(getMin());
        }

        if (getMax() != null) {
            indexOptions.max(getMax());
        }

        if (getBits() != null) {
            indexOptions.bits(getBits());
        }

        if (getSphereIndexVersion() != null) {
            indexOptions.sphereVersion(getSphereIndexVersion());
        }

        // An empty partial filter or storage-engine document is treated as absent, so it is not
        // sent to the driver.
        Document partialFilterDocument = getPartialFilterDocument();
        if (partialFilterDocument != null && !partialFilterDocument.isEmpty()) {
            indexOptions.partialFilterExpression(partialFilterDocument);
        }

        // This call can throw IndexException, which aborts the whole conversion.
        Collation collation = getCollation();

        if (collation != null) {
            indexOptions.collation(collation);
        }

        Document storageEngine = getStorageEngineDocument();

        if (storageEngine != null && !storageEngine.isEmpty()) {
            indexOptions.storageEngine(storageEngine);
        }

        return indexOptions;
    }

    public void setPartialFilterExpression(DocumentRoot partialFilterExpression) {
        // Null clears the filter. Otherwise any existing filter is replaced, not merged.
        if (null == partialFilterExpression) {
            options.removeFieldByName(PARTIAL_FILTER_KEY);
            return;
        }

        ArrayField filterElement = (ArrayField) options.getChild(PARTIAL_FILTER_KEY);

        if (null != filterElement) {
            options.removeFieldByName(PARTIAL_FILTER_KEY);
        }

        filterElement = new ArrayField(options, PARTIAL_FILTER_KEY);
        // Takes over the top-level children of the given root. The root itself is not stored.
        partialFilterExpression.getChildren().forEach(filterElement::addField);

        options.addField(filterElement);
    }

    /**
     * Used by toIndexOptions to get the stored filter as a plain Document for the driver.
     */
    private Document getPartialFilterDocument() {
        DocumentNode option = options.getChild(PARTIAL_FILTER_KEY);

        if (option instanceof ArrayField) {
            return DocumentConverter.toDocument((ArrayField) option);
        }

        return null;
    }

    /**
     * Returns the stored field itself, or null when it is missing or not a document.
     */
    public ArrayField getPartialFilterExpression() {
        DocumentNode option = options.getChild(PARTIAL_FILTER_KEY);

        if (option instanceof ArrayField) {
            return (ArrayField) option;
        }

        return null;
    }

    /**
     * A storage-engine option that is not a document is ignored.
     */
    private Document getStorageEngineDocument() {
        DocumentNode option = options.getChild("storageEngine");

        if (option instanceof ArrayField) {
            return DocumentConverter.toDocument((ArrayField) option);
        }

        return null;
    }

    public String getIndexType() {
        // Checks the key leaves in order, and the first one that matches decides the label. For
        // example, {a: 1, b: "hashed"} gives Hashed, while a key named "$**" gives Wildcard before
        // its value is checked.
        List<DocumentNode> keys = this.keys.getLeaves();
        for (DocumentNode key : keys) {
            // A key is a wildcard if its name contains "$**".
            if (key.getName().contains("$**")) {
                return WILDCARD_TYPE;
            }

            if (key.getValue().equals(IndexType.TEXT.getValue())) {
                return TEXT_TYPE;
            }

            if (key.getValue().equals(IndexType.SPHERE_2D.getValue()) ||
                key.getValue().equals(IndexType.D2.getValue()) ||
                key.getValue().equals(IndexType.GEOHAYSTACK.getValue())) {
                return GEOSPATIAL_TYPE;
            }

            if (key.getValue().equals(IndexType.HASHED.getValue())) {
                return HASHED_TYPE;
            }
        }

        // Clustered is only considered when no key marks a special type. It needs an option leaf
        // named "clustered" holding true.
        List<DocumentNode> options = this.options.getLeaves();
        for (DocumentNode option : options) {
            if (option.getName().equals("clustered") && option.getValue().equals(true)) {
                return CLUSTERED_TYPE;
            }
        }

        // Any index whose keys and options match none of the checks above, such as {a: 1}, is
        // labelled Regular.
        return REGULAR_TYPE;
    }

    /**
     * Builds display labels from top-level key count and options, in options-tree order. For
     * example, keys {a: 1, b: -1} with options {unique: true, expireAfterSeconds: 3600} give
     * [Compound, Unique, TTL].
     */
    public List getDescriptions() {
        List descriptions = new ArrayList();

        // Compound
        if (this.keys.getChildren().size() > 1) {
            // A text index needs more than two top-level keys to count as compound, while any
            // other type needs more than one.
            if (TEXT_TYPE.equals(getIndexType())) {
                if (this.keys.getChildren().size() > 2) {
                    descriptions.add("Compound");
                }
            } else {
                if (this.keys.getChildren().size() > 1) {
                    descriptions.add("Compound");
                }
            }
        }

        // Other options
        for (DocumentNode option : this.options.getChildren()) {
            switch (option.getName()) {
                // Unique, sparse and hidden are labelled only when their stored value is a Boolean
                // true.
                case "unique":
                    if (null != option.getValue()) {
                        Object value = option.getValue();

                        if (value instanceof Boolean) {
                            if ((Boolean) value) {
                                descriptions.add("Unique");
                            }
                        }
                    }
                    break;
                // A partial filter, TTL or collation is labelled whenever its field exists,
                // whatever its value.
                case "partialFilterExpression":
                    descriptions.add("Partial");
                    break;
                case "sparse":
                    if (null != option.getValue()) {
                        Object value = option.getValue();

                        if (value instanceof Boolean) {
                            if ((Boolean) value) {
                                descriptions.add("Sparse");
                            }
                        }
                    }

                    break;
                case "hidden":
                    if (null != option.getValue()) {
                        Object value = option.getValue();

                        if (value instanceof Boolean) {
                            if ((Boolean) value) {
                                descriptions.add("Hidden");
                            }
                        }
                    }
                    break;
                case "expireAfterSeconds":
                    descriptions.add("TTL");
                    break;
                case "collation":
                    descriptions.add("Collation");
            }
        }

        return descriptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Two definitions are equal when keys and options compare equal and their hidden flags
        // match. optionsEqual itself skips the hidden flag.
        IndexDefinition that = (IndexDefinition) o;

        boolean optionsEqual = optionsEqual(that);

        return optionsEqual && isHidden() == that.isHidden();
    }

    private boolean optionsEqual(IndexDefinition that) {
        // Keys are compared as JSON text, so the same fields in a different order count as
        // different indexes.
        if (!DocumentConverter.toDocument(keys).toJson().equals(DocumentConverter.toDocument(that.getKeys()).toJson())) {
            return false;
        }
        try {

            IndexOptions thisIndexOptions = toIndexOptions();
            IndexOptions thatIndexOptions = that.toIndexOptions();

            if (thisIndexOptions.isBackground() != thatIndexOptions.isBackground()) {
                return false;
            }
            if (thisIndexOptions.isUnique() != thatIndexOptions.isUnique()) {
                return false;
            }
            if (null != thisIndexOptions.getName() ?
                    !thisIndexOptions.getName().equals(thatIndexOptions.getName()) :
                    null != thatIndexOptions.getName()) {
                return false;
            }
            if (thisIndexOptions.isSparse() != thatIndexOptions.isSparse()) {
                return false;
            }
            // The expiry is compared in seconds through the driver options. A null on this side is
            // equal only when the other side is also null.
            if ((null != getExpireAfterSeconds()) ?
                    !thisIndexOptions.getExpireAfter(TimeUnit.SECONDS).equals(thatIndexOptions.getExpireAfter(TimeUnit.SECONDS)) :
                    null != that.getExpireAfterSeconds()) {
                return false;
            }
            if ((null != thisIndexOptions.getVersion()) ?
                    !thisIndexOptions.getVersion().equals(thatIndexOptions.getVersion()) :
                    null != thatIndexOptions.getVersion()) {
                return false;
            }
            // An explicit "english" default language is treated as no language, so an index that
            // names it equals one that leaves it unset.
            final String thisLang = null != thisIndexOptions.getDefaultLanguage() && "english".equals(thisIndexOptions.getDefaultLanguage()) ? null : thisIndexOptions.getDefaultLanguage();
            final String thatLang = null != thatIndexOptions.getDefaultLanguage() && "english".equals(thatIndexOptions.getDefaultLanguage()) ? null : thatIndexOptions.getDefaultLanguage();

            if (!Objects.equals(thisLang, thatLang)) {
                return false;
            }
            if (null != thisIndexOptions.getLanguageOverride() ?
                    !thisIndexOptions.getLanguageOverride().equals(thatIndexOptions.getLanguageOverride()) :
                    null != thatIndexOptions.getLanguageOverride()) {
                return false;
            }
            if (null != thisIndexOptions.getTextVersion() ?
                    !thisIndexOptions.getTextVersion().equals(thatIndexOptions.getTextVersion()) :
                    null != thatIndexOptions.getTextVersion()) {
                return false;
            }
            if (null != thisIndexOptions.getSphereVersion() ?
                    !thisIndexOptions.getSphereVersion().equals(thatIndexOptions.getSphereVersion()) :
                    null != thatIndexOptions.getSphereVersion()) {
                return false;
            }
            if (null != thisIndexOptions.getBits() ?
                    !thisIndexOptions.getBits().equals(thatIndexOptions.getBits()) :
                    null != thatIndexOptions.getBits()) {
                return false;
            }
            if (null != thisIndexOptions.getMin() ?
                    !thisIndexOptions.getMin().equals(thatIndexOptions.getMin()) :
                    null != thatIndexOptions.getMin()) {
                return false;
            }
            if (null != thisIndexOptions.getMax() ?
                    !thisIndexOptions.getMax().equals(thatIndexOptions.getMax()) :
                    null != thatIndexOptions.getMax()) {
                return false;
            }

            if (null != thisIndexOptions.getStorageEngine() ?
                    !thisIndexOptions.getStorageEngine().equals(thatIndexOptions.getStorageEngine()) :
                    null != thatIndexOptions.getStorageEngine()) {
                return false;
            }
            if (null != thisIndexOptions.getPartialFilterExpression() ?
                    !thisIndexOptions.getPartialFilterExpression().equals(thatIndexOptions.getPartialFilterExpression()) :
                    null != thatIndexOptions.getPartialFilterExpression()) {
                return false;
            }
            if (null != thisIndexOptions.getCollation() ?
                    !thisIndexOptions.getCollation().equals(thatIndexOptions.getCollation()) :
                    null != thatIndexOptions.getCollation()) {
                return false;
            }
            if (null != thisIndexOptions.getWildcardProjection() ?
                    !thisIndexOptions.getWildcardProjection().equals(thatIndexOptions.getWildcardProjection()) :
                    null != thatIndexOptions.getWildcardProjection()) {
                return false;
            }

            // Weights can sometimes be null. If they're not null, make sure they're equal.
            if (null != thisIndexOptions.getWeights() && null == thatIndexOptions.getWeights() ||
                    null == thisIndexOptions.getWeights() && null != thatIndexOptions.getWeights()) {
                return false;
            }

            if (null != thisIndexOptions.getWeights() && null != thatIndexOptions.getWeights()) {
                if (!thisIndexOptions.getWeights().toBsonDocument(BsonDocument.class,
                        MongoClient.getDefaultCodecRegistry()).equals(thatIndexOptions.getWeights().toBsonDocument(BsonDocument.class,
                        MongoClient.getDefaultCodecRegistry()))) {
                    return false;
                }
            }
        } catch (IndexException ignored) {
            // If either side fails to convert, for example because its collation cannot be read,
            // the two definitions count as unequal.
            return false;
        }

        return true;
    }

    /**
     * Returns true only when everything but the hidden flag matches and the hidden flags differ.
     * Equal definitions, null, a different class or any other difference all return false.
     */
    public boolean isDifferentFrom(IndexDefinition obj) {
        if (equals(obj)) {
            return false;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        boolean optionsEqual = optionsEqual(obj);

        return optionsEqual && isHidden() != obj.isHidden();
    }

    @Override
    public int hashCode() {
        try {
            // Combines the driver option fields in a 31-based polynomial. Keys are not part of the
            // hash, so definitions that differ only in keys can share one.
            IndexOptions indexOptions = toIndexOptions();

            int result = null != indexOptions.getName() ? indexOptions.getName().hashCode() : 0;
            result = 31 * result + (null != indexOptions.getVersion() ? indexOptions.getVersion().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getWeights() ? indexOptions.getWeights().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getDefaultLanguage() ? indexOptions.getDefaultLanguage().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getLanguageOverride() ? indexOptions.getLanguageOverride().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getTextVersion() ? indexOptions.getTextVersion().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getSphereVersion() ? indexOptions.getSphereVersion().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getBits() ? indexOptions.getBits().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getMin() ? indexOptions.getMin().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getMax() ? indexOptions.getMax().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getStorageEngine() ? indexOptions.getStorageEngine().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getPartialFilterExpression() ? indexOptions.getPartialFilterExpression().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getCollation() ? indexOptions.getCollation().hashCode() : 0);
            result = 31 * result + (null != indexOptions.getWildcardProjection() ? indexOptions.getWildcardProjection().hashCode() : 0);
            result = 31 * result + Boolean.valueOf(indexOptions.isBackground()).hashCode();
            result = 31 * result + Boolean.valueOf(indexOptions.isUnique()).hashCode();
            result = 31 * result + Boolean.valueOf(indexOptions.isSparse()).hashCode();
            result = 31 * result + Boolean.valueOf(indexOptions.isHidden()).hashCode();

            return result;
        } catch (IndexException ignored) {

        }

        // A definition whose options fail to convert hashes to 0.
        return 0;

    }

    /**
     * Stores the keys and options as Documents under "docFields" and "docOptions". fromMap reads
     * back those same two entries.
     */
    public Map toMap() {
        Map index = new HashMap();
        index.put("docFields", DocumentConverter.toDocument(keys));
        index.put("docOptions", DocumentConverter.toDocument(options));
        return index;
    }

    /**
     * Both entries must hold Document values, or the casts fail. The resulting trees are new and
     * not linked to the map.
     */
    public static IndexDefinition fromMap(Map map) {
        IndexDefinition definition = new IndexDefinition();

        definition.setKeys(DocumentConverter.fromDocument((Document) map.get("docFields")));
        definition.setOptions(DocumentConverter.fromDocument((Document) map.get("docOptions")));

        return definition;
    }
}
