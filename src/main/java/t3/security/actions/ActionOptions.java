package t3.security.actions;

/**
 * What the user may do with the documents of a collection, as an action dialog needs to know.
 */
public class ActionOptions {

    private boolean readable = true;
    private boolean writable = true;
    private boolean filtered;
    private boolean enabled = true;

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    /** The documents are a filtered view of others, which cannot be changed through it. */
    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether the action may change documents. */
    public boolean isAllowed() {
        return readable && writable && !filtered && enabled;
    }
}
