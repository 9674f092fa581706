package t3.utils.parsing;

/**
 * A syntax error in JSON text, with its offset in the text and its line and column, both counted
 * from 1.
 */
public class JsonParseException extends Exception {
	private final int offset;
	private final int line;
	private final int column;

	public JsonParseException(String message, int offset, int line, int column) {
		super(message);
		this.offset = offset;
		this.line = line;
		this.column = column;
	}

	public int getOffset() {
		return offset;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}
}
