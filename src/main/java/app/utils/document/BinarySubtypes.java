/*
 * Maps BSON binary subtype bytes to short labels and longer descriptions for display, and reads a
 * node's subtype. The six standard codes get fixed text, except the legacy UUID code, whose text
 * depends on the configured legacy UUID encoding. Codes not matched by either switch are labelled
 * user-defined from 0x80 upward and unknown below that.
 */
package app.utils.document;

import org.bson.types.Binary;

import t3.utils.settings.AppSettings;

public class BinarySubtypes {
    /** Generic binary subtype */
    public static final byte BINARY = 0x00;

    /** Function */
    public static final byte FUNCTION = 0x01;

    /** Old binary subtype */
    public static final byte LEGACY_BINARY = 0x02;

    /** UUID in old format */
    public static final byte UUID_LEGACY = 0x03;

    /** UUID */
    public static final byte UUID = 0x04;

    /** MD5 */
    public static final byte MD5 = 0x05;

    /**
     * Lists the standard codes in ascending order. The array is public and not final, so callers
     * share and can change it.
     */
    public static byte[] ALL_SUBTYPES = {
            BINARY, FUNCTION, LEGACY_BINARY, UUID_LEGACY, UUID, MD5 } ;

    public static String subtypeName(byte t) {
        switch (t) {
            case BINARY: return "Binary";
            case FUNCTION: return "Function";
            case LEGACY_BINARY: return "LBinary";
            case UUID_LEGACY: return AppSettings.getInstance().getLegacyUuidEncoding().toShortString();
            case UUID: return "UUID";
            case MD5: return "MD5";
        }

        // Masking turns the signed byte into 0–255. For example, (byte) 0x85 is -123, masks to
        // 133, which is at least 128, and yields "User 0x85".
        if ((t & 0xFF) >= 0x80) {
            return String.format("User 0x%02X", (t & 0xFF));
        }

        return String.format("Unknown 0x%02X", (t & 0xFF));
    }

    public static String subtypeDescription(byte t) {
        switch(t) {
            // Only exactly 0x80 gets this generic text; other user codes fall through to the
            // formatted line below.
            case (byte) 0x80: return "User defined (any above 0x80)";
            case BINARY: return "Binary - Default (0x00)";
            case FUNCTION: return "Function (0x01)";
            case LEGACY_BINARY: return "Binary - Legacy (0x02)";
            case UUID_LEGACY:
                switch(AppSettings.getInstance().getLegacyUuidEncoding()){
                    case PYUUID: return "UUID - Legacy Encoding (0x03) for Python";
                    case CSUUID: return "UUID - Legacy Encoding (0x03) for .NET";
                    case JUUID: return "UUID - Legacy Encoding (0x03) for Java";
                    default: return "UUID - Legacy Encoding (0x03)";
                }
            case UUID: return "UUID (0x04)";
            case MD5: return "MD5 (0x05)";
        }

        if ((t & 0xFF) >= 0x80) {
            return String.format("User defined (0x%02X)", (t & 0xFF));
        }

        return String.format("Unknown (0x%02X)", (t & 0xFF));
    }

    /**
     * Non-binary nodes, and binary nodes whose value is not a Binary, both report the generic
     * BINARY subtype.
     */
    public static byte getBinarySubtype(DocumentNode node) {
        if (node.getType() == FieldType.BINARY) {
            return node.getValue() instanceof Binary ? ((Binary) node.getValue()).getType() : BINARY;
        }

        return BINARY;
    }

}
