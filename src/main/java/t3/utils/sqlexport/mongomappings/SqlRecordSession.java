package t3.utils.sqlexport.mongomappings;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.sqlexport.tables.SqlTable;

/**
 * One run of mappings over documents: where it is, for the messages it logs, and the key of the
 * latest row of each table, which the rows linked to it take.
 */
public class SqlRecordSession {
    private record Frame(FieldMapping mapping, DocumentNode node) {
    }

    private final Deque<Frame> frames = new ArrayDeque<>();
    private final Map<SqlTable, Long> keys = new HashMap<>();
    private final Consumer<String> warnings;

    /**
     * Warnings go to the consumer, for example the operation's status log.
     */
    public SqlRecordSession(Consumer<String> warnings) {
        this.warnings = warnings;
    }

    public void enter(FieldMapping mapping, DocumentNode node) {
        frames.push(new Frame(mapping, node));
    }

    public void exit() {
        frames.pop();
    }

    public SqlRecordSession getLogger() {
        return this;
    }

    public void debug(String message) {
        Logger.debug(where() + message);
    }

    public void warn(String message) {
        warnings.accept(where() + message);
    }

    public Long getKey(SqlTable table) {
        return keys.get(table);
    }

    public void setKey(SqlTable table, long key) {
        keys.put(table, key);
    }

    /**
     * The index of the innermost array element being converted, or null.
     */
    public Integer getElementIndex() {
        for (Frame frame : frames) {
            if (frame.node() != null && frame.node().isArrayElement()) {
                return Integer.valueOf(frame.node().getName());
            }
        }
        return null;
    }

    private String where() {
        Frame frame = frames.peek();
        DocumentNode document = frames.peekLast().node();
        return "Document " + (document instanceof DocumentRoot root ? root.getKeyedValue() : "") + ", "
                + (frame.node() != null ? frame.node().getPath() : frame.mapping().qualifiedName(".")) + ": ";
    }
}
