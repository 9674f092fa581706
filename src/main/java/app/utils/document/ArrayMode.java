package app.utils.document;

/**
 * How arrays are compared: element by element in order (EXACT), or as the set of their
 * elements (SQUASH).
 */
public enum ArrayMode {
	EXACT,
	SQUASH,
}
