/*
 * Constant node whose text is its value's own toString(); for example, 42 prints as "42".
 */
package t3.utils.sql;

public class LiteralValue extends ValueNode {
    protected LiteralValue(Object value) {
        super(value);
    }

    @Override
    public String toString() {
        return getValue().toString();
    }
}
