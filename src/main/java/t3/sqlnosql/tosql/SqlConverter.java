/*
 * Turns a document node into an SqlValue of a requested SqlType. convert first reads the node's
 * plain value through DocumentConverter.toValue, answers an SqlNullValue for null or undefined,
 * and otherwise hands the value to one helper per target kind: toDecimal, toInstant, toBytes or
 * toText. Every numeric and boolean target goes through toDecimal, so text such as " 42 " converts
 * as well as true numbers. Failures surface as IllegalArgumentException: helpers throw it
 * directly, and ArithmeticException from exact conversions is rewrapped.
 */
package t3.sqlnosql.tosql;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.UUID;

import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import app.utils.document.DocumentNode;
import t3.utils.bson.DocumentConverter;
import t3.utils.common.DateParser;
import t3.utils.text.TextRenderer;

/**
 * Converts document values to SQL values of a chosen type.
 */
public final class SqlConverter {

    private SqlConverter() {
    }

    /**
     * The node's value as a value of the type: numbers of any kind and numeric text as numbers that
     * hold them exactly (doubles and booleans as near as they go), dates, timestamps and ISO text
     * as timestamps, anything as text (objects and arrays as JSON). Null and undefined give SQL
     * null.
     *
     * @throws IllegalArgumentException when the value cannot be had as that type
     */
    public static SqlValue convert(SqlType type, DocumentNode node) {
        // A missing node is treated the same as a stored null.
        Object value = node == null ? null : DocumentConverter.toValue(node);
        if (value == null || value instanceof BsonUndefined) {
            return new SqlNullValue(type);
        }
        try {
            return new SqlValue(type, switch (type) {
                // intValueExact throws ArithmeticException on a fractional part or overflow, so
                // 3.5 or 3000000000 fail instead of being cut down.
                case INT32 -> toDecimal(value).intValueExact();
                case INT64 -> toDecimal(value).longValueExact();
                // A Double is kept as it is; anything else, such as a Decimal128 or the text
                // "1.5", is read through BigDecimal first.
                case DOUBLE -> value instanceof Double d ? d : toDecimal(value).doubleValue();
                case DECIMAL -> toDecimal(value);
                // Any nonzero number counts as true: "2" gives true and "0" gives false, while
                // text such as "yes" fails to parse.
                case BOOLEAN -> value instanceof Boolean b ? b : toDecimal(value).signum() != 0;
                // The instant is read at UTC, so the stored timestamp carries no local offset.
                case TIMESTAMP -> LocalDateTime.ofInstant(toInstant(value), ZoneOffset.UTC);
                case BINARY -> toBytes(value);
                case TEXT -> toText(value);
            });
        } catch (ArithmeticException e) {
            // NumberFormatException already is an IllegalArgumentException and passes through
            // unchanged; only the exact-conversion failures need wrapping here.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof Decimal128 d) {
            return d.bigDecimalValue();
        } else if (value instanceof Double || value instanceof Float) {
            // valueOf uses the shortest decimal text of the double, so 0.1 stays 0.1; a Float is
            // widened first, so 0.1f becomes 0.10000000149011612.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        } else if (value instanceof Number || value instanceof String) {
            // Trimming lets numeric text with surrounding spaces parse, and integer types go
            // through their exact decimal text.
            return new BigDecimal(value.toString().trim());
        } else if (value instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        throw new IllegalArgumentException("Not a number: " + value);
    }

    private static Instant toInstant(Object value) {
        Instant result = null;
        if (value instanceof Date d) {
            result = d.toInstant();
        } else if (value instanceof BsonTimestamp t) {
            // Only the seconds of the timestamp are used; its increment is dropped.
            result = Instant.ofEpochSecond(t.getTime());
        } else if (value instanceof String s) {
            // A null from the parser falls through to the not-a-date error below.
            result = DateParser.parse(s);
        }
        if (result == null) {
            throw new IllegalArgumentException("Not a date: " + value);
        }
        return result;
    }

    private static byte[] toBytes(Object value) {
        if (value instanceof Binary b) {
            return b.getData();
        } else if (value instanceof byte[] b) {
            return b;
        } else if (value instanceof UUID u) {
            // Writes the UUID as 16 big-endian bytes, most significant half first.
            return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
        }
        throw new IllegalArgumentException("Not binary data: " + value);
    }

    private static String toText(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            // A Double keeps its own text, so 1.0 gives "1.0".
            return value.toString();
        } else if (value instanceof ObjectId id) {
            // The ObjectId becomes its 24-character hex form.
            return id.toHexString();
        } else if (value instanceof Date d) {
            // Dates are written in ISO-8601 form at UTC, ending in Z.
            return d.toInstant().toString();
        }
        // Every other kind of value goes to a new TextRenderer.
        return new TextRenderer().render(value);
    }
}
