/*
 * String constant node; "abc" prints as "abc" (STRING), quotes included, and that text is also
 * what equality compares.
 */
package t3.utils.sql;

public class StringLiteral extends ValueNode {
    protected StringLiteral(String stringValue) {
        super(stringValue);
    }

    public String getString() {
        return (String) getValue();
    }

    @Override
    public String toString() {
        return String.format("\"%s\" (STRING)", getString());
    }
}
