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
 * version lN; fromMap reads that form and fromLegacyMap reads older maps.
 */
public class ComparisonConfigData {

    // The field names below are looked up by name in registerConverters.

    // format version written by toMap
    private static final int lN = 2;
    
    // match fields used when matching on _id
    public static final FieldMatchList lO = new FieldMatchList();
    static {
        // With matchOnId set, getEffectiveMatchFields returns this shared list. fromLegacyMap
        // starts from it when no match fields are stored.
        lO.addMatch(new FieldMatch("_id", MatchType.N_A)); 
    }

    // default batch size
    public static final int lP = 1000;
    // default float comparison tolerance
    public static final double lQ = 0.000001;

    // source collection config
    private final CollectionConfig lR;
    // target collection config
    private final CollectionConfig lS;

    // match on id
    private boolean lT;
    // match fields
    private final FieldMatchList lU;

    // compare mode
    private CompareMode lV;
    // comparison fields
    private final FieldMatchList lW;
    // ignored fields
    private final FieldMatchList lX;

    // batch size
    private int lY;
    // numbers equal
    private boolean lZ;
    // compare floats with tolerance
    private boolean ma;
    // float comparison tolerance
    private double mb;

    // treat null as missing
    private boolean mc;

    public ComparisonConfigData(
                CollectionConfig sourceConfig,
                CollectionConfig targetConfig,
                boolean matchOnId,
                FieldMatchList matchFields,
                CompareMode compareMode,
                FieldMatchList comparisonFields,
                FieldMatchList ignoredFields) {

        this.lR = sourceConfig;
        this.lS = targetConfig;
        this.lT = matchOnId;
        // A null list becomes an empty one, so lU, lW and lX are never null here and the setters
        // can clear them in place.
        this.lU = matchFields == null ? new FieldMatchList() : matchFields;
        this.lV = compareMode;
        this.lW = comparisonFields == null ? new FieldMatchList() : comparisonFields;
        this.lX = ignoredFields == null ? new FieldMatchList() : ignoredFields;

        // This constructor leaves ma false and mb at 0.0; only the longer constructors set them.
        this.lY = lP;
        this.lZ = false;
        // Defaults to true, the same as fromLegacyMap when the key is absent.
        this.mc = true;
    }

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

        // These are set after delegating, so they replace the defaults the shorter constructor
        // wrote.
        this.lY = batchSize;
        this.lZ = numbersEqual;
        this.ma = compareFloatsWithTolerance;
        this.mb = floatComparisonTolerance;
    }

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

        this.mc = treatNullAsMissing;
    }

    public ComparisonConfigData copy() {
        // Goes through the map form, so the copy carries exactly what toMap writes and fromMap
        // reads. For example, a tolerance of 0.000001 travels as "1.0E-6" and parses back to the
        // same double.
        return fromMap(toMap());
    }

    public static ComparisonConfigData fromLegacyMap(Map map, UUID sourceId, UUID targetId) throws IllegalStateException {
        final Set<String> requiredFields = Sets.newHashSet("VERSION", "sourceCollectionConfig", "targetCollectionConfig");
        Set<String> missingFields = MapUtils.findMissingKeys(requiredFields, map);
        if (!missingFields.isEmpty()) {
            throw new IllegalStateException("Comparison config has missing fields: " + missingFields);
        }

        // Must be an Integer. Any value other than 1 skips every optional key below and uses the
        // defaults.
        final int version = (Integer) map.get("VERSION");

        FieldMatchList matchFields = null;
        FieldMatchList comparisonFields = null;
        FieldMatchList ignoredFields = null;
        String batchSizeStr = null;
        String numbersEqualStr = null;
        String compareFloatsWithToleranceStr = null;
        String floatComparisonToleranceStr = null;
        boolean treatNullAsMissing = true;

        if (version == 1) {
            matchFields = FieldMatchList.fromMaps((List) map.get("matchFields"));
            comparisonFields = FieldMatchList.fromMaps((List) map.get("comparisonFields"));
            ignoredFields = FieldMatchList.fromMaps((List) map.get("ignoredFields"));
            // Version 1 stores these settings as strings, which are parsed below.
            batchSizeStr = (String) map.get("batchSize");
            numbersEqualStr = (String) map.get("numbersEqual");
            compareFloatsWithToleranceStr = (String) map.get("compareFloatsWithTolerance");
            floatComparisonToleranceStr = (String) map.get("floatComparisonTolerance");
        }

        if (matchFields == null) {
            // With no stored match fields the default is the _id match, built from lO.
            matchFields = new FieldMatchList(lO);
        }

        if (comparisonFields == null) {
            comparisonFields = new FieldMatchList();
        }

        if (ignoredFields == null) {
            ignoredFields = new FieldMatchList();
        }

        int batchSize;
        if (batchSizeStr == null) {
            batchSize = lP;
        } else {
            try {
                // There is no range check, so "0" or "-5" is kept as is. Non-numeric text such as
                // "abc" falls back to lP (1000).
                batchSize = Integer.parseInt(batchSizeStr);
            } catch (NumberFormatException e) {
                batchSize = lP;
            }
        }

        boolean numbersEqual;
        if (numbersEqualStr == null) {
            numbersEqual = false;
        } else {
            // Only the exact lowercase "true" enables the flag; "TRUE" or "yes" read as false.
            numbersEqual = numbersEqualStr.equals("true");
        }

        boolean compareFloatsWithTolerance;
        if (compareFloatsWithToleranceStr == null) {
            compareFloatsWithTolerance = false;
        } else {
            compareFloatsWithTolerance = compareFloatsWithToleranceStr.equals("true");
        }

        double floatComparisonTolerance;
        if (floatComparisonToleranceStr == null) {
            floatComparisonTolerance = lQ;
        } else {
            try {
                floatComparisonTolerance = Double.parseDouble(floatComparisonToleranceStr);
            } catch (NumberFormatException e) {
                floatComparisonTolerance = lQ;
            }
        }

        // Checked by value, so a key stored with null keeps the default of true.
        if (map.get("treatNullAsMissing") != null) { // may be absent
            treatNullAsMissing = (Boolean) map.get("treatNullAsMissing");
        }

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

    public static ComparisonConfigData fromMap(Map map) throws IllegalStateException {
        // floatComparisonTolerance is not required here; when it is absent it falls back to lQ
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
        // toMap writes these flags as the strings "true" and "false". A Boolean stored under this
        // key never equals "true", so it reads as false.
        boolean numbersEqual = map.get("numbersEqual").equals("true");

        boolean compareFloatsWithTolerance = map.get("compareFloatsWithTolerance").equals("true");
        String floatComparisonToleranceStr = (String) map.get("floatComparisonTolerance");

        // Unlike the flags above, this one is stored as a Boolean and is cast rather than parsed.
        boolean treatNullAsMissing = (Boolean) map.get("treatNullAsMissing");

        int batchSize;
        try {
            batchSize = Integer.parseInt(batchSizeStr);
        } catch (NumberFormatException e) {
            batchSize = lP;
        }

        double floatComparisonTolerance;
        try {
            floatComparisonTolerance = Double.parseDouble(floatComparisonToleranceStr);
        } catch (NumberFormatException | NullPointerException e) {
            floatComparisonTolerance = lQ;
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

    public Map toMap() {
        Map map = new LinkedHashMap();
        // Maps written here must be read with fromMap; fromLegacyMap only reads version 1
        // settings.
        map.put("VERSION", lN);
        map.put("sourceCollectionConfig", lR.toMap());
        map.put("targetCollectionConfig", lS.toMap());
        map.put("matchOnId", lT);
        map.put("matchFields", lU.toMaps());
        map.put("compareMode", lV.toString());
        map.put("comparisonFields", lW.toMaps());
        map.put("ignoredFields", lX.toMaps());
        // Numbers are written as strings: a batch size of 1000 becomes "1000".
        map.put("batchSize", "" + lY);
        map.put("numbersEqual", lZ ? "true" : "false");
        map.put("compareFloatsWithTolerance", ma ? "true" : "false");
        map.put("floatComparisonTolerance", "" + mb);
        map.put("treatNullAsMissing", mc);
        return map;
    }

    public CollectionConfig getSourceConfig() {
        return lR;
    }

    public CollectionConfig getTargetConfig() {
        return lS;
    }

    public boolean isMatchOnId() {
        return lT;
    }

    public void setMatchOnId(boolean matchOnId) {
        this.lT = matchOnId;
    }

    public FieldMatchList getEffectiveMatchFields() {
        if (lT) {
            // Returns the shared static list, so changes made through it affect every instance.
            return lO;
        }
        return lU;
    }

    public FieldMatchList getMatchFields() {
        return lU;
    }

    /**
     * Joins the effective match field names with ", ". With matchOnId set the result is the
     * escaped form of _id.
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

    public void setMatchFields(FieldMatchList matchFields) {
        // Clears and refills the same list instance, so code holding the list from getMatchFields
        // sees the change. Passing that same list in leaves it empty.
        this.lU.clear();
        for (FieldMatch fieldMatch : matchFields) {
            this.lU.addMatch(fieldMatch);
        }
    }

    public CompareMode getCompareMode() {
        return lV;
    }

    public void setCompareMode(CompareMode compareMode) {
        this.lV = compareMode;
    }

    public FieldMatchList getComparisonFields() {
        return lW;
    }

    /**
     * With SPECIFIC_FIELDS and fields a and b, where b is ANY_OCCURRENCE, the result is "a, b
     * (any)". IGNORE_FIELDS with the same list gives "All fields, except: a, b (any)". An empty
     * specific list gives "".
     */
    public String describeComparison() {

        if (getCompareMode() == CompareMode.ALL_FIELDS) {
            return "All Fields";
        }
        
        final StringBuilder sb = new StringBuilder();
        final FieldMatchList listToDescribe;

        if (this.lV == CompareMode.SPECIFIC_FIELDS) {
            listToDescribe = this.lW;
        } else {
            // Any mode other than the two above, including null, describes the ignored list.
            listToDescribe = this.lX;
            sb.append("All fields, except: ");
        }

        boolean first = true;
        for (FieldMatch fieldMatch : listToDescribe) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(TextEscapers.LABEL.escape(fieldMatch.fieldName));
                if (fieldMatch.mt == MatchType.ANY_OCCURRENCE) {
                    sb.append(" (any)");
                }
            first=false;
        }

        return sb.toString();
    }

    public void setComparisonFields(FieldMatchList comparisonFields) {
        this.lW.clear();
        for (FieldMatch fieldMatch : comparisonFields) {
            this.lW.addMatch(fieldMatch);
        }
    }

    public FieldMatchList getIgnoredFields() {
        return lX;
    }

    public void setIgnoredFields(FieldMatchList ignoredFields) {
        this.lX.clear();
        for (FieldMatch fieldMatch : ignoredFields) {
            this.lX.addMatch(fieldMatch);
        }
    }

    public int getBatchSize() {
        return lY;
    }

    public void setBatchSize(int batchSize) {
        this.lY = batchSize;
    }

    public boolean isNumbersEqual() {
        return lZ;
    }

    public void setNumbersEqual(boolean numbersEqual) {
        this.lZ = numbersEqual;
    }

    public boolean isCompareFloatsWithTolerance() {
        return ma;
    }

    public void setCompareFloatsWithTolerance(boolean compareFloatsWithTolerance) {
        this.ma = compareFloatsWithTolerance;
    }

    public double getFloatComparisonTolerance() {
        return mb;
    }

    public void setFloatComparisonTolerance(double floatComparisonTolerance) {
        this.mb = floatComparisonTolerance;
    }

    public void setTreatNullAsMissing(boolean treatNullAsMissing) {
        this.mc = treatNullAsMissing;
    }

    public boolean isTreatNullAsMissing() {
        return mc;
    }

    /**
     * Always true; no setting is rejected.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ComparisonConfigData that = (ComparisonConfigData) o;
        // List fields compare element by element in order, so the same fields in a different order
        // are unequal.
        if (!Objects.equals(lR, that.lR))
            return false;
        if (!Objects.equals(lS, that.lS))
            return false;
        if (lV != that.lV)
            return false;
        if (lT != that.lT)
            return false;

        if (lU == null) {
            return that.lU == null;
        } else {
            if (that.lU == null) {
                return false;
            }
            if (lU.size() != that.lU.size()) {
                return false;
            }
            for (int i = 0; i < lU.size(); i++) {
                if (!lU.getMatch(i).equals(that.lU.getMatch(i))) {
                    return false;
                }
            }
        }

        if (lW == null) {
            return that.lW == null;
        } else {
            if (that.lW == null) {
                return false;
            }
            if (lW.size() != that.lW.size()) {
                return false;
            }
            for (int i = 0; i < lW.size(); i++) {
                if (!lW.getMatch(i).equals(that.lW.getMatch(i))) {
                    return false;
                }
            }
        }

        if (lX == null) {
            return that.lX == null;
        } else {
            if (that.lX == null) {
                return false;
            }
            if (lX.size() != that.lX.size()) {
                return false;
            }
            for (int i = 0; i < lX.size(); i++) {
                if (!lX.getMatch(i).equals(that.lX.getMatch(i))) {
                    return false;
                }
            }
        }

        if (lY != that.lY)
            return false;
        if (lZ != that.lZ)
            return false;
        if (ma != that.ma)
            return false;
        if (Double.compare(mb, that.mb) != 0)
            return false;
        if (mc != that.mc)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals: any field added there needs a matching term here.
        int result = (lR != null ? lR.hashCode() : 0);
        result = 31 * result + (lS != null ? lS.hashCode() : 0);
        result = 31 * result + lV.hashCode();
        for (FieldMatch field : lU) {
            result = 31 * result + (field != null ? field.hashCode() : 0);
        }
        for (FieldMatch field : lW) {
            result = 31 * result + (field != null ? field.hashCode() : 0);
        }
        for (FieldMatch field : lX) {
            result = 31 * result + (field != null ? field.hashCode() : 0);
        }
        result = 31 * result + lY;
        result = 31 * result + (lZ ? 1 : 0);
        result = 31 * result + (lT ? 1 : 0);
        result = 31 * result + (ma ? 1 : 0);
        result = 31 * result + Double.hashCode(mb);
        result = 31 * result + (mc ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only the two collection configs.
        return "ComparisonConfigData{" +
               "sourceCollectionConfig=" + lR +
               ", targetCollectionConfig=" + lS +
               '}';
    }

    /**
     * Maps each field name to a short alias in the XML that XStream writes and reads, so renaming
     * a field or an alias changes the stored form. getDeclaredField throws on a renamed field;
     * that is logged and the remaining aliases are skipped.
     */
    public static void registerConverters(XStream xStream) {
        try {
            xStream.aliasField("dM", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lN").getName());
            xStream.aliasField("dN", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lO").getName());
            xStream.aliasField("dO", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lP").getName());
            xStream.aliasField("dP", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lQ").getName());
            xStream.aliasField("dQ", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lR").getName());
            xStream.aliasField("dR", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lS").getName());
            xStream.aliasField("dS", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lT").getName());
            xStream.aliasField("dT", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lU").getName());
            xStream.aliasField("dU", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lV").getName());
            xStream.aliasField("dV", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lW").getName());
            xStream.aliasField("dW", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lX").getName());
            xStream.aliasField("dX", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lY").getName());
            xStream.aliasField("dY", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("lZ").getName());
            xStream.aliasField("dZ", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("ma").getName());
            xStream.aliasField("ea", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("mb").getName());
            xStream.aliasField("eb", ComparisonConfigData.class, ComparisonConfigData.class.getDeclaredField("mc").getName());
        } catch (NoSuchFieldException e) {
            Logger.error(e, "Field not found");
        }
    }
}
