package t3.utils.format;

import com.google.common.base.Strings;

/**
 * This is a human readable formatter: newlines are used, and indentation used to separate tree levels.
 *
 */
public class IndentFormatter extends Formatter {
	/**
	 * Never negative: outdent stops at 0, so extra outdents leave no indentation instead of
	 * failing in Strings.repeat.
	 */
	protected int level = 0;
	/**
	 * At level 2 this gives eight spaces.
	 */
	protected final String unit = "    ";
	
	/**
	 * OS-specific newline string.
	 */
	public String getNewline() { return System.lineSeparator(); }
	
	/**
	 * Increase indentation level.
	 */
	public void indent() { level++; }
	
	/**
	 * Decrease indentation level.
	 */
	public void outdent() { level = Math.max(0, level - 1); }
	
	/**
	 * Indentation string appropriate for current level.
	 */
	public String getIndent() { return Strings.repeat(unit, level); }
}
