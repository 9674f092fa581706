package t3.utils.view;

import t3.utils.NodeVisitor;
import t3.utils.connman.Connection;

/**
 * Where a documents view's documents come from, and how it writes their values.
 */
public record ViewContext(Connection getConnection, String getDatabase, String getCollection, NodeVisitor getValueResolver) {
}
