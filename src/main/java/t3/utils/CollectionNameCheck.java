package t3.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import t3.utils.connman.Connection;

/**
 * Checks of new collection names, by MongoDB's naming rules and against the server's namespaces.
 */
public final class CollectionNameCheck {

    private CollectionNameCheck() {
    }

    /** What is wrong with the name as a collection name; empty if nothing. */
    public static List<String> validateName(String name) {
        List<String> issues = new ArrayList<>();
        if (name == null || name.isEmpty()) {
            issues.add("Please enter a collection name.");
            return issues;
        }
        if (name.contains("$")) {
            issues.add("Collection names must not contain '$'.");
        }
        if (name.indexOf('\0') >= 0) {
            issues.add("Collection names must not contain the null character.");
        }
        if (name.startsWith("system.")) {
            issues.add("Collection names must not start with 'system.', which is reserved.");
        }
        return issues;
    }

    /** A message if the database already has a collection or view of that name. */
    public static Optional<String> findNameConflict(Connection connection, String database, String name) {
        if (connection.getCollectionNames(database, true, true).contains(name)) {
            return Optional.of("A collection or view named '" + name + "' already exists in database '" + database + "'.");
        }
        return Optional.empty();
    }
}
