/*
 * Base class for a wrapped export value, with display text from toString and equality by class and
 * value. Subclasses decide how the value is written into a StringBuilder.
 */
package app.utils.export;

public abstract class ExportValue {
    protected final Object value;

    protected ExportValue(Object value) {
        super();
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // The wrapped value must be non-null for toString and getDisplayName.
        return this.value.toString();
    }

    public String getDisplayName() {
        return this.toString();
    }

    public abstract void appendTo(StringBuilder builder);

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        // Requires the same runtime class, so two different subclasses wrapping equal values are
        // not equal.
        if(o != null && this.getClass() == o.getClass()) {
            ExportValue other = (ExportValue)o;
            return this.value != null ? this.value.equals(other.value) : other.value == null;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same value as equals, with 0 for null, so equal objects hash alike.
        return this.value != null ? this.value.hashCode() : 0;
    }
}
