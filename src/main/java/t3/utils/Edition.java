package t3.utils;

/**
 * The program's editions. The free edition is the one that runs without a licence.
 */
public enum Edition {
    FREE("Free"),
    PROFESSIONAL("Professional"),
    ENTERPRISE("Enterprise");

    private final String displayName;

    Edition(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The program's name followed by the edition's, e.g. "Eldanex Professional".
     */
    public String getFullAppDisplayString() {
        return AppInfo.getName() + " " + displayName;
    }
}
