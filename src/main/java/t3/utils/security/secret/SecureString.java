package t3.utils.security.secret;

import java.util.Arrays;

/**
 * A secret (password, passphrase) kept as characters rather than as a String, so that it is not
 * shown by toString.
 */
public final class SecureString {

    private final char[] chars;

    public SecureString() {
        this(new char[0]);
    }

    public SecureString(char[] chars) {
        this.chars = chars.clone();
    }

    /** A copy of another secret; null gives an empty one. */
    public SecureString(SecureString other) {
        this(other == null ? new char[0] : other.chars);
    }

    public char[] getChars() {
        return chars.clone();
    }

    public boolean isEmpty() {
        return chars.length == 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SecureString other && Arrays.equals(chars, other.chars);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(chars);
    }

    @Override
    public String toString() {
        return "********";
    }
}
