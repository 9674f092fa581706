/*
 * Builds query and update text in MongoDB syntax from selected document nodes, using the
 * controller to format values or full-path fields. buildQuery chooses between an _id $in query for
 * several documents and a field filter for one. buildIdQuery always targets ids, and
 * buildSetUpdate produces a $set over the updatable fields. Lists are raw, and their elements are
 * cast to DocumentRoot or DocumentNode.
 */
package app.utils.docsview;

import java.util.List;
import java.util.function.Supplier;

import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;

final class QueryStringBuilder {

    private QueryStringBuilder() {
    }

    /**
     * For example, three roots give an $in query, and one root with filters gives a filter query.
     * One root without filters, or an empty list, gives "".
     */
    static String buildQuery(List ids, List filters, DocumentNode node, DocumentsController service) {
        if (ids.size() > 1) {
            return buildIdInQuery(ids, service);
        }
        if (ids.size() == 1 && !filters.isEmpty()) {
            return buildFilterQuery(filters, node, service);
        }
        return "";
    }

    static String buildIdQuery(List ids, DocumentsController service) {
        if (ids.size() > 1) {
            return buildIdInQuery(ids, service);
        }
        if (ids.size() == 1) {
            // A single id gives "{ _id: ... }" holding the keyed child's value formatted without
            // its field name.
            return "{ _id: " + service.formatNode(((DocumentRoot) ids.get(0)).getKeyedChild(), t3.utils.FieldFormat.FIELD_VALUE_ONLY) + " }";
        }
        return "";
    }

    /**
     * fallback is consulted only when no listed node was updatable.
     */
    static String buildSetUpdate(List nodes, Supplier fallback, DocumentsController service) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        if (!nodes.isEmpty()) {
            builder.append("{ $set: {");

            boolean first = true;
            for (Object nodeObj : nodes) {
                DocumentNode node = (DocumentNode) nodeObj;
                // Skipped nodes add no comma, because first stays true until a field is written.
                if (!isUpdatable(node)) {
                    continue;
                }
                if (!first) {
                    builder.append(",");
                }
                builder.append(fieldExpression(node, service));
                first = false;
                ++count;
            }

            builder.append(" } }");
        }

        // count, not nodes.isEmpty(), decides, so a list holding only roots still falls through to
        // the fallback.
        if (count > 0) {
            return builder.toString();
        }

        DocumentNode node = (DocumentNode) fallback.get();
        if (node != null && isUpdatable(node)) {
            return "{ $set: { " + fieldExpression(node, service) + " } }";
        }

        // Reaching here returns "" for an empty list, or "{ $set: { } }" when the list held only
        // non-updatable nodes and the fallback did not apply.
        return builder.toString();
    }

    private static boolean isUpdatable(DocumentNode node) {
        return !(node instanceof DocumentRoot) && !node.hasRootPath();
    }

    /**
     * Values are joined by commas with none after the last; for example, two roots give "{ _id: {
     * $in: [a,b] } }", where a and b are the formatted keyed values.
     */
    private static String buildIdInQuery(List ids, DocumentsController service) {
        StringBuilder builder = new StringBuilder();

        builder.append("{ _id: { $in: [");
        for (int index = 0; index < ids.size(); ++index) {
            DocumentRoot root = (DocumentRoot) ids.get(index);
            DocumentNode keyed = root.getKeyedChild();
            builder.append(service.formatNode(keyed, t3.utils.FieldFormat.FIELD_VALUE_ONLY));
            if (index < ids.size() - 1) {
                builder.append(',');
            }
        }
        builder.append("] } }");

        return builder.toString();
    }

    /**
     * Roots are replaced by their keyed child. Once one root-path node is taken, later root-path
     * nodes are dropped, so at most one enters the filter.
     */
    private static String buildFilterQuery(List filters, DocumentNode node, DocumentsController service) {
        StringBuilder builder = new StringBuilder("{ ");
        boolean rootSeen = false;
        int count = 0;

        for (Object filterObj : filters) {
            DocumentNode filter = unwrapNode((DocumentNode) filterObj);
            if (!isIncluded(filter, rootSeen)) {
                continue;
            }

            if (filter.hasRootPath()) {
                rootSeen = true;
            }
            if (count > 0) {
                builder.append(",");
            }
            builder.append(fieldExpression(filter, service));
            ++count;
        }

        builder.append(" }");

        if (count > 0) {
            return builder.toString();
        }

        // With no filter included, a non-root node gives a one-field query; otherwise the text "{
        // }" is returned.
        return wrapOrFallback(node, service, builder.toString());
    }

    private static DocumentNode unwrapNode(DocumentNode node) {
        return node instanceof DocumentRoot ? ((DocumentRoot) node).getKeyedChild() : node;
    }

    private static boolean isIncluded(DocumentNode node, boolean rootSeen) {
        if (node == null) {
            return false;
        }
        // A null keyed child is never included.
        return !node.hasRootPath() || !rootSeen;
    }

    private static String wrapOrFallback(DocumentNode node, DocumentsController service, String fallback) {
        if (node != null && !(node instanceof DocumentRoot)) {
            return "{ " + fieldExpression(node, service) + " }";
        }
        return fallback;
    }

    private static String fieldExpression(DocumentNode node, DocumentsController service) {
        return service.formatNode(node, t3.utils.FieldFormat.FIELD_WITH_FULL_PATHNAME);
    }
}
