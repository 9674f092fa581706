/*
 * Decides whether two BSON documents hold the same values by walking them recursively. Maps are
 * matched key by key over the union of both key sets, lists element by element in order, and
 * numbers under the comparison's options. Any other pair, including a map against a non-map, falls
 * through to plain equality, with byte arrays compared by content. The only state is the options
 * object, which is passed unchanged down every level of the walk.
 */
package t3.utils.text.compare;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bson.Document;
import org.bson.types.Decimal128;

import app.compare.ComparisonConfigData;

/**
 * Compares document values under a comparison's options: numbers of different types equal by
 * value, floating point numbers equal within the tolerance, a null field equal to a missing one.
 * Without options (null) values must be equal as they are.
 */
public final class ValueComparator {

    private ValueComparator() {
    }

    /**
     * Both documents enter the same recursive walk, so top-level fields follow the same rules as
     * nested ones.
     */
    public static boolean areEqual(Document first, Document second, ComparisonConfigData options) {
        return valuesEqual(first, second, options);
    }

    /**
     * Map and list checks come before the number checks, so a nested Document, which is a Map, is
     * walked rather than compared with equals.
     */
    private static boolean valuesEqual(Object a, Object b, ComparisonConfigData options) {
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            Set<Object> keys = new HashSet<>(x.keySet());
            keys.addAll(y.keySet());
            for (Object key : keys) {
                // A key found on only one side counts as equal only when null is treated as
                // missing and that side's value is null. For example, {a: 1, b: null} against {a:
                // 1} is equal with the option and unequal without it. When both sides hold the
                // key, even with two nulls, the values recurse.
                boolean equal = x.containsKey(key) && y.containsKey(key) ? valuesEqual(x.get(key), y.get(key), options)
                        : options != null && options.isTreatNullAsMissing() && x.get(key) == null && y.get(key) == null;
                if (!equal) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List<?> x && b instanceof List<?> y) {
            // Order matters: [1, 2] against [2, 1] compares 1 with 2 and fails.
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!valuesEqual(x.get(i), y.get(i), options)) {
                    return false;
                }
            }
            return true;
        }
        // Numbers get special rules only when options exist, so without options Integer 2 and Long
        // 2 fall through to Objects.equals and differ.
        if (a instanceof Number x && b instanceof Number y && options != null) {
            if (!options.isNumbersEqual() && x.getClass() != y.getClass()) {
                return false;
            }
            boolean floating = isFloating(x) || isFloating(y);
            // The tolerance applies even when numbersEqual is off, provided both values have the
            // same class. With a tolerance of 0.1, 1.0 against 1.05 gives a difference of 0.05,
            // which counts as equal.
            if (floating && options.isCompareFloatsWithTolerance()) {
                return Math.abs(x.doubleValue() - y.doubleValue()) <= options.getFloatComparisonTolerance();
            }
            if (options.isNumbersEqual()) {
                // With numbersEqual on, Integer 2 and Long 2 compare through longValue as 2 == 2,
                // while a pair containing a floating type compares through doubleValue.
                return floating ? x.doubleValue() == y.doubleValue() : x.longValue() == y.longValue();
            }
        }
        if (a instanceof byte[] x && b instanceof byte[] y) {
            // Objects.equals on arrays compares references, so byte arrays need a content
            // comparison.
            return Arrays.equals(x, y);
        }
        return Objects.equals(a, b);
    }

    private static boolean isFloating(Number n) {
        // Decimal128 counts as floating, so its values go through doubleValue and the tolerance.
        return n instanceof Double || n instanceof Float || n instanceof Decimal128;
    }
}
