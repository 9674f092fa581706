package t3.utils.format;

import t3.utils.text.TextRenderer;

/**
 * Creates concrete {@code Formatter}s.
 *
 */
public class FormatterFactory {
	public static Formatter createEmpty() { return new EmptyFormatter(); }
	/**
	 * Each call creates a new formatter, so indent levels are never shared.
	 */
	public static Formatter createIndent() { return new IndentFormatter(); }

	/**
	 * A writer of values in shell syntax, laid out by the given formatter.
	 */
	public static TextRenderer create(Formatter layout) { return new TextRenderer(layout); }
	public static TextRenderer createDefault() { return create(createIndent()); }
}
