package app.compare;

public enum CompareMode {
    // the default mode of operation is to compare all of the fields found in the two documents
    ALL_FIELDS,
    // alternatively, the user can choose to only compare a sub-set of fields
    SPECIFIC_FIELDS,
    // or they can choose to ignore fields, and compare all the rest
    IGNORE_FIELDS;

    public static CompareMode fromString(String s) {
        if (ALL_FIELDS.toString().equals(s)) {
            return ALL_FIELDS;
        } else if (SPECIFIC_FIELDS.toString().equals(s)) {
            return SPECIFIC_FIELDS;
        }  else if (IGNORE_FIELDS.toString().equals(s)) {
            return IGNORE_FIELDS;
        }

        // Null or unrecognised text falls back to ALL_FIELDS, so a missing or misspelt mode loads
        // as compare-all.
        return ALL_FIELDS;
    }
}
