package app.utils.document;

/**
 * A named field shown in a tree beside document nodes.
 */
public interface DocumentField {
	String getName();
}
