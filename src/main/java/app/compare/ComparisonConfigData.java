/*
 * Keeps the settings of one document comparison: the source and target collection configs, how
 * documents are paired (by _id or by a list of match fields), which fields are compared or
 * skipped, and numeric options such as batch size and float tolerance. toMap writes them as a map
 * of mostly string values tagged VERSION 2. fromMap reads them back and requires nearly every key,
 * while fromLegacyMap fills defaults for whatever an older map lacks. copy chains toMap and
 * fromMap, so a new field must be written in toMap, read in fromMap, and checked in equals and
 * hashCode to survive a copy and compare correctly. The three field lists are final objects whose
 * setters refill them in place.
 */
package app.compare;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.XStream;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import t3.utils.collections.MapUtils;
import t3.utils.text.TextEscapers;

/**
 * Holds one comparison's settings and converts them to and from plain maps. toMap writes format
 * version FORMAT_VERSION; fromMap reads that form and fromLegacyMap reads older maps.
 */
public class ComparisonConfigData {

    // The field names below are looked up by name in registerConverters.

    private static final int FORMAT_VERSION = 2;
    
    // match fields used when matching on _id
    public static final FieldMatchList ID_MATCH_FIELDS = new FieldMatchList();
    static {
        // The _id entry uses MatchType.N_A. getEffectiveMatchFields hands out this one static list
        // to every instance, so changing it changes the _id matching of all configs.
        ID_MATCH_FIELDS.addMatch(new FieldMatch("_id", MatchType.N_A)); 
    }

    /**
     * Used by the seven-argument constructor, and by both readers when the stored value is absent
     * or is not an integer.
     */
    public static final int DEFAULT_BATCH_SIZE = 1000;
    /**
     * Fallback tolerance of 1e-6, applied only by fromMap and fromLegacyMap when the stored value
     * is missing or does not parse.
     */
    public static final double DEFAULT_FLOAT_TOLERANCE = 0.000001;

    /**
     * toMap calls toMap on both collection configs, so neither may be null when a config is
     * written or copied.
     */
    private final CollectionConfig sourceConfig;
    private final CollectionConfig targetConfig;

    /**
     * When true, getEffectiveMatchFields returns ID_MATCH_FIELDS. matchFields is then kept but not
     * used for matching, and setting the flag back to false brings the stored list back into use.
     */
    private boolean matchOnId;
    /**
     * The list is final, so setMatchFields refills this same object and any reference obtained
     * from getMatchFields sees the new entries.
     */
    private final FieldMatchList matchFields;

    /**
     * Chooses which of comparisonFields or ignoredFields describeComparison reports. toMap writes
     * it with toString, and the readers turn unknown or missing text back into ALL_FIELDS through
     * CompareMode.fromString.
     */
    private CompareMode compareMode;
    private final FieldMatchList comparisonFields;
    private final FieldMatchList ignoredFields;

    /**
     * No range is enforced here or in setBatchSize; the value is stored and written as given.
     */
    private int batchSize;
    /**
     * numbersEqual, compareFloatsWithTolerance and floatComparisonTolerance are written as the
     * strings "true"/"false" and a decimal string. The two flags are read back with an exact,
     * case-sensitive match on "true".
     */
    private boolean numbersEqual;
    private boolean compareFloatsWithTolerance;
    private double floatComparisonTolerance;

    /**
     * Defaults to true in the constructors and in fromLegacyMap. Unlike the other flags, toMap
     * writes it as a Boolean, not a string.
     */
    private boolean treatNullAsMissing;

    /**
     * Base constructor that every other constructor chains to. It stores the two collection
     * configs and compareMode as given, with no null check.
     */
    public ComparisonConfigData(
                CollectionConfig sourceConfig,
                CollectionConfig targetConfig,
                boolean matchOnId,
                FieldMatchList matchFields,
                CompareMode compareMode,
                FieldMatchList comparisonFields,
                FieldMatchList ignoredFields) {

        this.sourceConfig = sourceConfig;
        this.targetConfig = targetConfig;
        this.matchOnId = matchOnId;
        // A null list becomes an empty one, so matchFields, comparisonFields and ignoredFields are never null here and the setters
        // can clear them in place.
        this.matchFields = matchFields == null ? new FieldMatchList() : matchFields;
        this.compareMode = compareMode;
        this.comparisonFields = comparisonFields == null ? new FieldMatchList() : comparisonFields;
        this.ignoredFields = ignoredFields == null ? new FieldMatchList() : ignoredFields;

        // This constructor leaves compareFloatsWithTolerance false and floatComparisonTolerance at 0.0; only the longer constructors set them.
        this.batchSize = DEFAULT_BATCH_SIZE;
        this.numbersEqual = false;
        this.treatNullAsMissing = true;
    }

    /**
     * Adds the batch and numeric options on top of the base constructor, overwriting the defaults
     * it set; treatNullAsMissing stays true.
     */
    public ComparisonConfigData(
                    CollectionConfig sourceConfig, CollectionConfig targetConfig,
                    boolean matchOnId,
                    FieldMatchList matchFields,
                    CompareMode compareMode,
                    FieldMatchList comparisonFields, FieldMatchList ignoredFields,
                    int batchSize, boolean numbersEqual, boolean compareFloatsWithTolerance,
                    double floatComparisonTolerance) {

        this(sourceConfig, targetConfig,
                matchOnId,
                matchFields,
                compareMode,
                comparisonFields,
                ignoredFields);

        this.batchSize = batchSize;
        this.numbersEqual = numbersEqual;
        this.compareFloatsWithTolerance = compareFloatsWithTolerance;
        this.floatComparisonTolerance = floatComparisonTolerance;
    }

    /**
     * Full constructor used by both readers, so every stored setting, including
     * treatNullAsMissing, is applied.
     */
    public ComparisonConfigData(
            CollectionConfig sourceConfig, CollectionConfig targetConfig,
            boolean matchOnId,
            FieldMatchList matchFields,
            CompareMode compareMode,
            FieldMatchList comparisonFields,
            FieldMatchList ignoredFields,
            int batchSize, boolean numbersEqual, boolean compareFloatsWithTolerance,
            double floatComparisonTolerance, boolean treatNullAsMissing
    ) {

        this(sourceConfig, targetConfig,
                matchOnId,
                matchFields,
                compareMode,
                comparisonFields,
                ignoredFields,
                batchSize, numbersEqual, compareFloatsWithTolerance,
                floatComparisonTolerance);

        this.treatNullAsMissing = treatNullAsMissing;
    }

    /**
     * Writes this config to a map and reads it straight back through fromMap, so it has the same
     * needs as toMap. The copy's lists are whatever FieldMatchList.fromMaps builds from the
     * written maps. A tolerance written as "1.0E-6" parses back to the same double.
     */
    public ComparisonConfigData copy() {
        return fromMap(toMap());
    }

    /**
     * Reads a map in an older layout. sourceId and targetId go to
     * CollectionConfig.fromVersionedMap for the two sides. Every other setting has a default, so
     * only the three keys checked below are needed.
     */
    public static ComparisonConfigData fromLegacyMap(Map map, UUID sourceId, UUID targetId) throws IllegalStateException {
        final Set<String> requiredFields = Sets.newHashSet("VERSION", "sourceCollectionConfig", "targetCollectionConfig");
        Set<String> missingFields = MapUtils.findMissingKeys(requiredFields, map);
        if (!missingFields.isEmpty()) {
            throw new IllegalStateException("Comparison config has missing fields: " + missingFields);
        }

        // VERSION must hold an Integer; any other type fails this cast with ClassCastException
        // before any field is read.
        final int version = (Integer) map.get("VERSION");

        FieldMatchList matchFields = null;
        FieldMatchList comparisonFields = null;
        FieldMatchList ignoredFields = null;
        // These hold the raw legacy strings. Null means the key was absent or the version is not
        // 1.
        String batchSizeStr = null;
        String numbersEqualStr = null;
        String compareFloatsWithToleranceStr = null;
        String floatComparisonToleranceStr = null;
        boolean treatNullAsMissing = true;

        // Only version 1 stores the field lists and option strings. For any other version they all
        // stay null and take the defaults below, so a version 3 map holding batchSize "500" still
        // ends with 1000.
        if (version == 1) {
            matchFields = FieldMatchList.fromMaps((List) map.get("matchFields"));
            comparisonFields = FieldMatchList.fromMaps((List) map.get("comparisonFields"));
            ignoredFields = FieldMatchList.fromMaps((List) map.get("ignoredFields"));
            batchSizeStr = (String) map.get("batchSize");
            numbersEqualStr = (String) map.get("numbersEqual");
            compareFloatsWithToleranceStr = (String) map.get("compareFloatsWithTolerance");
            floatComparisonToleranceStr = (String) map.get("floatComparisonTolerance");
        }

        if (matchFields == null) {
            // With no stored match fields the default is the _id match, built from ID_MATCH_FIELDS.
            matchFields = new FieldMatchList(ID_MATCH_FIELDS);
        }

        if (comparisonFields == null) {
            comparisonFields = new FieldMatchList();
        }

        if (ignoredFields == null) {
            ignoredFields = new FieldMatchList();
        }

        int batchSize;
        if (batchSizeStr == null) {
            batchSize = DEFAULT_BATCH_SIZE;
        } else {
            try {
                // There is no range check, so "0" or "-5" is kept as is. Non-numeric text such as
                // "abc" falls back to DEFAULT_BATCH_SIZE (1000).
                batchSize = Integer.parseInt(batchSizeStr);
            } catch (NumberFormatException e) {
                batchSize = DEFAULT_BATCH_SIZE;
            }
        }

        boolean numbersEqual;
        if (numbersEqualStr == null) {
            numbersEqual = false;
        } else {
            // The match is exact and case-sensitive, so "TRUE" or "yes" gives false.
            numbersEqual = numbersEqualStr.equals("true");
        }

        boolean compareFloatsWithTolerance;
        if (compareFloatsWithToleranceStr == null) {
            compareFloatsWithTolerance = false;
        } else {
            compareFloatsWithTolerance = compareFloatsWithToleranceStr.equals("true");
        }

        // Any text Double.parseDouble accepts is kept, including "0", a negative value or "NaN";
        // only unparseable text falls back to 1e-6.
        double floatComparisonTolerance;
        if (floatComparisonToleranceStr == null) {
            floatComparisonTolerance = DEFAULT_FLOAT_TOLERANCE;
        } else {
            try {
                floatComparisonTolerance = Double.parseDouble(floatComparisonToleranceStr);
            } catch (NumberFormatException e) {
                floatComparisonTolerance = DEFAULT_FLOAT_TOLERANCE;
            }
        }

        // The null check covers both a missing key and a stored null, and either keeps the default
        // true. A value that is present must be a Boolean.
        if (map.get("treatNullAsMissing") != null) { // may be absent
            treatNullAsMissing = (Boolean) map.get("treatNullAsMissing");
        }

        // compareMode and matchOnId are read whatever the version. A missing matchOnId key means
        // true, while a present key must hold a non-null Boolean because the cast value is
        // unboxed.
        return new ComparisonConfigData(
                CollectionConfig.fromVersionedMap((Map) map.get("sourceCollectionConfig"), sourceId),
                CollectionConfig.fromVersionedMap((Map) map.get("targetCollectionConfig"), targetId),
                map.containsKey("matchOnId") ? (Boolean) map.get("matchOnId") : true,
                matchFields,
                CompareMode.fromString((String) map.get("compareMode")),
                comparisonFields,
                ignoredFields,
                batchSize,
                numbersEqual,
                compareFloatsWithTolerance,
                floatComparisonTolerance,
                treatNullAsMissing
        );
    }

    /**
     * Reads the layout toMap writes. VERSION must be present but its value is not checked, and the
     * two collection configs go through CollectionConfig.fromMap without ids.
     */
    public static ComparisonConfigData fromMap(Map map) throws IllegalStateException {
        // floatComparisonTolerance is not required here; when it is absent it falls back to DEFAULT_FLOAT_TOLERANCE
        // below.
        final Set<String> requiredFields = Sets.newHashSet(
            "VERSION",
            "sourceCollectionConfig",
            "targetCollectionConfig",
            "matchOnId",
            "matchFields",
            "compareMode",
            "comparisonFields",
            "ignoredFields",
            "batchSize",
            "numbersEqual",
            "compareFloatsWithTolerance",
            "treatNullAsMissing"
        );
        Set<String> missingFields = MapUtils.findMissingKeys(requiredFields, map);
        if (!missingFields.isEmpty()) {
            throw new IllegalStateException("Comparison config has missing fields: " + missingFields);
        }

        FieldMatchList matchFields = FieldMatchList.fromMaps((List) map.get("matchFields"));
        FieldMatchList comparisonFields = FieldMatchList.fromMaps((List) map.get("comparisonFields"));
        FieldMatchList ignoredFields = FieldMatchList.fromMaps((List) map.get("ignoredFields"));

        String batchSizeStr = (String) map.get("batchSize");
        // These flags must be stored as strings. A stored Boolean true never equals "true" and so
        // reads as false, while a null value throws NullPointerException.
        boolean numbersEqual = map.get("numbersEqual").equals("true");

        boolean compareFloatsWithTolerance = map.get("compareFloatsWithTolerance").equals("true");
        String floatComparisonToleranceStr = (String) map.get("floatComparisonTolerance");

        // This flag, by contrast, must be a non-null Boolean, matching what toMap writes; a string
        // such as "true" fails the cast.
        boolean treatNullAsMissing = (Boolean) map.get("treatNullAsMissing");

        int batchSize;
        try {
            // Integer.parseInt throws NumberFormatException for a null string as well as for text
            // like "12x", so both fall back to 1000, while "-1" is kept.
            batchSize = Integer.parseInt(batchSizeStr);
        } catch (NumberFormatException e) {
            batchSize = DEFAULT_BATCH_SIZE;
        }

        double floatComparisonTolerance;
        try {
            // Double.parseDouble throws NullPointerException rather than NumberFormatException for
            // a null string, which is why both are caught. An absent key and text like "x" both
            // give 1e-6.
            floatComparisonTolerance = Double.parseDouble(floatComparisonToleranceStr);
        } catch (NumberFormatException | NullPointerException e) {
            floatComparisonTolerance = DEFAULT_FLOAT_TOLERANCE;
        }

        return new ComparisonConfigData(
                CollectionConfig.fromMap((Map) map.get("sourceCollectionConfig")),
                CollectionConfig.fromMap((Map) map.get("targetCollectionConfig")),
                (Boolean) map.get("matchOnId"),
                matchFields,
                CompareMode.fromString((String) map.get("compareMode")),
                comparisonFields,
                ignoredFields,
                batchSize,
                numbersEqual,
                compareFloatsWithTolerance,
                floatComparisonTolerance,
                treatNullAsMissing
        );
    }

    /**
     * Writes the current settings in layout version 2, and the LinkedHashMap keeps the keys in
     * insertion order. batchSize 1000 becomes "1000" and a tolerance of 0.000001 becomes "1.0E-6",
     * while matchOnId and treatNullAsMissing stay Boolean. fromMap expects exactly these types.
     */
    public Map toMap() {
        Map map = new LinkedHashMap();
        map.put("VERSION", FORMAT_VERSION);
        map.put("sourceCollectionConfig", sourceConfig.toMap());
        map.put("targetCollectionConfig", targetConfig.toMap());
        map.put("matchOnId", matchOnId);
        map.put("matchFields", matchFields.toMaps());
        map.put("compareMode", compareMode.toString());
        map.put("comparisonFields", comparisonFields.toMaps());
        map.put("ignoredFields", ignoredFields.toMaps());
        map.put("batchSize", "" + batchSize);
        map.put("numbersEqual", numbersEqual ? "true" : "false");
        map.put("compareFloatsWithTolerance", compareFloatsWithTolerance ? "true" : "false");
        map.put("floatComparisonTolerance", "" + floatComparisonTolerance);
        map.put("treatNullAsMissing", treatNullAsMissing);
        return map;
    }

    public CollectionConfig getSourceConfig() {
        return sourceConfig;
    }

    public CollectionConfig getTargetConfig() {
        return targetConfig;
    }

    public boolean isMatchOnId() {
        return matchOnId;
    }

    public void setMatchOnId(boolean matchOnId) {
        this.matchOnId = matchOnId;
    }

    /**
     * Returns the shared static ID_MATCH_FIELDS when matchOnId is set, and otherwise this config's
     * own list. Callers must not change the returned list, since in the first case that change
     * would reach every config.
     */
    public FieldMatchList getEffectiveMatchFields() {
        if (matchOnId) {
            return ID_MATCH_FIELDS;
        }
        return matchFields;
    }

    public FieldMatchList getMatchFields() {
        return matchFields;
    }

    /**
     * Joins the escaped names of the effective match fields with ", ". Two fields a and b give "a,
     * b" if escaping leaves them unchanged, and an empty list gives an empty string.
     */
    public String describeMatchFields() {
        final StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (FieldMatch fieldMatch : getEffectiveMatchFields()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(TextEscapers.LABEL.escape(fieldMatch.fieldName));
            first=false;
        }

        return sb.toString();
    }

    /**
     * Clears the held list and copies each entry in, keeping the same list object. Passing the
     * list returned by getMatchFields empties it before it is read, and a null argument fails only
     * after the clear.
     */
    public void setMatchFields(FieldMatchList matchFields) {
        this.matchFields.clear();
        for (FieldMatch fieldMatch : matchFields) {
            this.matchFields.addMatch(fieldMatch);
        }
    }

    public CompareMode getCompareMode() {
        return compareMode;
    }

    public void setCompareMode(CompareMode compareMode) {
        this.compareMode = compareMode;
    }

    public FieldMatchList getComparisonFields() {
        return comparisonFields;
    }

    /**
     * Builds a label for the active field selection. ALL_FIELDS gives "All Fields",
     * SPECIFIC_FIELDS lists comparisonFields (empty gives ""), and any other value, including a
     * null compareMode, lists ignoredFields after a prefix. IGNORE_FIELDS with a (ANY_OCCURRENCE)
     * and b gives "All fields, except: a (any), b".
     */
    public String describeComparison() {

        if (getCompareMode() == CompareMode.ALL_FIELDS) {
            return "All Fields";
        }
        
        final StringBuilder sb = new StringBuilder();
        final FieldMatchList listToDescribe;

        if (this.compareMode == CompareMode.SPECIFIC_FIELDS) {
            listToDescribe = this.comparisonFields;
        } else {
            listToDescribe = this.ignoredFields;
            sb.append("All fields, except: ");
        }

        boolean first = true;
        for (FieldMatch fieldMatch : listToDescribe) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(TextEscapers.LABEL.escape(fieldMatch.fieldName));
                // Only ANY_OCCURRENCE gets a suffix; other match types show the bare name.
                if (fieldMatch.matchType == MatchType.ANY_OCCURRENCE) {
                    sb.append(" (any)");
                }
            first=false;
        }

        return sb.toString();
    }

    /**
     * Same in-place refill as setMatchFields, with the same result if given the list from
     * getComparisonFields.
     */
    public void setComparisonFields(FieldMatchList comparisonFields) {
        this.comparisonFields.clear();
        for (FieldMatch fieldMatch : comparisonFields) {
            this.comparisonFields.addMatch(fieldMatch);
        }
    }

    public FieldMatchList getIgnoredFields() {
        return ignoredFields;
    }

    /**
     * Same in-place refill as setMatchFields, with the same result if given the list from
     * getIgnoredFields.
     */
    public void setIgnoredFields(FieldMatchList ignoredFields) {
        this.ignoredFields.clear();
        for (FieldMatch fieldMatch : ignoredFields) {
            this.ignoredFields.addMatch(fieldMatch);
        }
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isNumbersEqual() {
        return numbersEqual;
    }

    public void setNumbersEqual(boolean numbersEqual) {
        this.numbersEqual = numbersEqual;
    }

    public boolean isCompareFloatsWithTolerance() {
        return compareFloatsWithTolerance;
    }

    public void setCompareFloatsWithTolerance(boolean compareFloatsWithTolerance) {
        this.compareFloatsWithTolerance = compareFloatsWithTolerance;
    }

    public double getFloatComparisonTolerance() {
        return floatComparisonTolerance;
    }

    public void setFloatComparisonTolerance(double floatComparisonTolerance) {
        this.floatComparisonTolerance = floatComparisonTolerance;
    }

    public void setTreatNullAsMissing(boolean treatNullAsMissing) {
        this.treatNullAsMissing = treatNullAsMissing;
    }

    public boolean isTreatNullAsMissing() {
        return treatNullAsMissing;
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Compares the scalar settings and then the three lists entry by entry, so the same matches in
     * a different order count as unequal. The tolerance is compared with Double.compare, under
     * which NaN equals NaN but 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ComparisonConfigData that = (ComparisonConfigData) o;
        if (!Objects.equals(sourceConfig, that.sourceConfig))
            return false;
        if (!Objects.equals(targetConfig, that.targetConfig))
            return false;
        if (compareMode != that.compareMode)
            return false;
        if (matchOnId != that.matchOnId)
            return false;

        if (matchFields == null) {
            return that.matchFields == null;
        } else {
            if (that.matchFields == null) {
                return false;
            }
            if (matchFields.size() != that.matchFields.size()) {
                return false;
            }
            for (int i = 0; i < matchFields.size(); i++) {
                if (!matchFields.getMatch(i).equals(that.matchFields.getMatch(i))) {
                    return false;
                }
            }
        }

        if (comparisonFields == null) {
            return that.comparisonFields == null;
        } else {
            if (that.comparisonFields == null) {
                return false;
            }
            if (comparisonFields.size() != that.comparisonFields.size()) {
                return false;
            }
            for (int i = 0; i < comparisonFields.size(); i++) {
                if (!comparisonFields.getMatch(i).equals(that.comparisonFields.getMatch(i))) {
                    return false;
                }
            }
        }

        if (ignoredFields == null) {
            return that.ignoredFields == null;
        } else {
            if (that.ignoredFields == null) {
                return false;
            }
            if (ignoredFields.size() != that.ignoredFields.size()) {
                return false;
            }
            for (int i = 0; i < ignoredFields.size(); i++) {
                if (!ignoredFields.getMatch(i).equals(that.ignoredFields.getMatch(i))) {
                    return false;
                }
            }
        }

        if (batchSize != that.batchSize)
            return false;
        if (numbersEqual != that.numbersEqual)
            return false;
        if (compareFloatsWithTolerance != that.compareFloatsWithTolerance)
            return false;
        if (Double.compare(floatComparisonTolerance, that.floatComparisonTolerance) != 0)
            return false;
        if (treatNullAsMissing != that.treatNullAsMissing)
            return false;

        return true;
    }

    /**
     * Folds in the same settings equals compares, using the factor 31, and Double.hashCode agrees
     * with Double.compare, so configs that are equal hash alike. compareMode must be non-null
     * here.
     */
    @Override
    public int hashCode() {
        int result = (sourceConfig != null ? sourceConfig.hashCode() : 0);
        result = 31 * result + (targetConfig != null ? targetConfig.hashCode() : 0);
        result = 31 * result + compareMode.hashCode();
        // Entries of the three lists are folded in one running sequence with no separator. Moving
        // an entry from the end of one list to the start of the next therefore leaves the hash
        // unchanged, though equals still tells the two configs apart.
        for (FieldMatch field : matchFields) {
            result = 31 * result + (field != null ? field.hashCode() : 0);
        }
        for (FieldMatch field : comparisonFields) {
            result = 31 * result + (field != null ? field.hashCode() : 0);
        }
        for (FieldMatch field : ignoredFields) {
            result = 31 * result + (field != null ? field.hashCode() : 0);
        }
        result = 31 * result + batchSize;
        result = 31 * result + (numbersEqual ? 1 : 0);
        result = 31 * result + (matchOnId ? 1 : 0);
        result = 31 * result + (compareFloatsWithTolerance ? 1 : 0);
        result = 31 * result + Double.hashCode(floatComparisonTolerance);
        result = 31 * result + (treatNullAsMissing ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ComparisonConfigData{" +
               "sourceCollectionConfig=" + sourceConfig +
               ", targetCollectionConfig=" + targetConfig +
               '}';
    }

    /**
     * Registers a short XStream alias for each of the sixteen declared fields, fetching each name
     * with getDeclaredField so a renamed field throws instead of passing unnoticed. The aliases
     * run in order inside one try, so a NoSuchFieldException is logged and every alias after the
     * failing one is skipped.
     */
    public static void registerConverters(XStream xStream) {
        try {
            xStream.aliasField("dM", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("FORMAT_VERSION").getName());
            xStream.aliasField("dN", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("ID_MATCH_FIELDS").getName());
            xStream.aliasField("dO", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("DEFAULT_BATCH_SIZE").getName());
            xStream.aliasField("dP", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("DEFAULT_FLOAT_TOLERANCE").getName());
            xStream.aliasField("dQ", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("sourceConfig").getName());
            xStream.aliasField("dR", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("targetConfig").getName());
            xStream.aliasField("dS", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("matchOnId").getName());
            xStream.aliasField("dT", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("matchFields").getName());
            xStream.aliasField("dU", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("compareMode").getName());
            xStream.aliasField("dV", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("comparisonFields").getName());
            xStream.aliasField("dW", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("ignoredFields").getName());
            xStream.aliasField("dX", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("batchSize").getName());
            xStream.aliasField("dY", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("numbersEqual").getName());
            xStream.aliasField("dZ", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("compareFloatsWithTolerance").getName());
            xStream.aliasField("ea", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("floatComparisonTolerance").getName());
            xStream.aliasField("eb", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("treatNullAsMissing").getName());
        } catch (NoSuchFieldException e) {
            Logger.error(e, "Field not found");
        }
    }
}
