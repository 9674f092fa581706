package t3.utils;

import app.utils.document.DocumentNode;

/**
 * Turns document nodes and their values into values and text. visit gives a node's value in the
 * form the driver takes (a Document for an object, a List for an array).
 */
public interface NodeVisitor {

    Object visit(DocumentNode node);

    /**
     * The text of a node as a view shows it.
     */
    String format(DocumentNode node);

    String describe(DocumentNode node);

    /**
     * A value in shell syntax.
     */
    String formatValue(Object value);

    /**
     * A value with what it tells beyond its text, such as the creation time of an ObjectId.
     */
    String describeValue(Object value);

    String getIdFieldName();

    ValueFormat getFormatter();

    interface ValueFormat {
        Formatted format(Object value);
    }

    final class Formatted {
        public final String text;

        public Formatted(String text) {
            this.text = text;
        }
    }
}
