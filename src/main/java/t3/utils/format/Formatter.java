/*
 * Base class for layout: subclasses supply the newline and indent strings, while indent, outdent
 * and reset do nothing unless overridden. It also holds mutable cursor state (column, line and a
 * list of lines) and start and end position maps that callers fill through putStart and putEnd.
 * The getters return the live collections.
 */
package t3.utils.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract formatting class.
 *
 */
public abstract class Formatter {
	public abstract String getNewline();
	public abstract String getIndent();
	public void indent() {}
	public void outdent() {}
	public void reset() {}

	private int column = 0;
	public int getColumn() { return column; }
	public void setColumn( int column ) { this.column = column; }

	private int line = 0;
	public int getLine() { return line; }
	public void setLine( int line ) { this.line = line; }

	private ArrayList<Integer> lines = new ArrayList();
	public ArrayList<Integer> getLines() { return lines; }

	/**
	 * Keyed by equals and hashCode, so putting an equal key again replaces its earlier position.
	 */
	private Map<Object, Integer> startPositions = new HashMap();
	private Map<Object, Integer> endPositions = new HashMap();
	public Map<Object, Integer> getStartPositions() { return startPositions; }
	public Map<Object, Integer> getEndPositions() { return endPositions; }
	public void putStart( Object ctx, int position ) { startPositions.put( ctx, position ); }
	public void putEnd( Object ctx, int position ) { endPositions.put( ctx, position ); }

	/**
	 * Appends {@code str} to {@code builder}.
	 */
	public void append( StringBuilder builder, String str ) {
		builder.append( str );
	}
}
