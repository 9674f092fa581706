/*
 * The ways a FieldMatch compares its name with a field path, with display labels supplied by
 * toString.
 */
package app.compare;

public enum MatchType {
    ABSOLUTE_PATH,
    ANY_OCCURRENCE,
    N_A;

    @Override
    public String toString() {
        if (this == ABSOLUTE_PATH) {
            return "Absolute Path";
        } else if (this == ANY_OCCURRENCE) {
            return "Any Occurrence";
        } else if (this == N_A) {
            return "n/a";
        } else {
            return super.toString();
        }
    }

    /**
     * Reverses toString; null or any unknown label gives N_A rather than an exception.
     */
    public static MatchType fromString(String string) {
        if (ABSOLUTE_PATH.toString().equals(string)) {
            return ABSOLUTE_PATH;
        } else if (ANY_OCCURRENCE.toString().equals(string)) {
            return ANY_OCCURRENCE;
        } else {
            return N_A;
        }
    }

}
