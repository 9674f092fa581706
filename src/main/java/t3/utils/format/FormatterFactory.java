package t3.utils.format;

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
}
