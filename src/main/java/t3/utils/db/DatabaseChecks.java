package t3.utils.db;

import java.util.Set;

/**
 * What the server allows in a database.
 */
public final class DatabaseChecks {

    private static final Set<String> SYSTEM_DATABASES = Set.of("admin", "local", "config");

    private DatabaseChecks() {
    }

    /** False for the system databases, whose collections take no validator. */
    public static boolean isValidationAllowed(String database) {
        return !SYSTEM_DATABASES.contains(database);
    }
}
