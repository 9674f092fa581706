package t3.utils.format;

/**
 * This is a minified formatter: no whitespace or other extraneous formatting.
 *
 */
public class EmptyFormatter extends Formatter {
	/**
	 * Minimal formatting is used: no newlines.
	 */
	public String getNewline() { return ""; }

	/**
	 * Minimal formatting is used: no indentation.
	 */
	public String getIndent() { return ""; }
}
