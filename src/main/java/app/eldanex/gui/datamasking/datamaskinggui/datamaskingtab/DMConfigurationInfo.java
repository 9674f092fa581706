package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.bson.types.Decimal128;

/**
 * The settings of one masking rule and the masking of a value by it. The parameters are kept by
 * name, each holding a value of the type it takes (the defaults set by the constructor).
 */
public abstract class DMConfigurationInfo {
	final Map<String, Object> values = new LinkedHashMap<>();

	public void toMap(final Map map) {
		map.putAll(this.values);
	}

	/**
	 * Takes the known parameters from the map; the others keep their values.
	 */
	public void fromMap(final Map map) {
		for (String key : this.values.keySet())
			if (map.containsKey(key))
				this.values.put(key, map.get(key));
	}

	/**
	 * The value masked by the rule; values of other types than the rule's stay as they are.
	 */
	public Object mask(final Object value, final Random random) {
		return valueType().isInstance(value) ? apply(value, random) : value;
	}

	abstract Class<?> valueType();

	abstract Object apply(Object value, Random random);

	/**
	 * The parameter as the tab shows it; dates as ISO instants.
	 */
	String format(final String key) {
		Object value = this.values.get(key);
		return value instanceof Date ? ((Date)value).toInstant().toString() : String.valueOf(value);
	}

	/**
	 * Reads the text as the parameter's type; throws on text that is not of it.
	 */
	Object parse(final String key, final String text) {
		Object value = this.values.get(key);
		if (value instanceof Integer)
			return Integer.valueOf(text.trim());
		if (value instanceof Double)
			return Double.valueOf(text.trim());
		if (value instanceof Boolean)
			return Boolean.valueOf(text.trim());
		if (value instanceof Date)
			return text.trim().length() == 10 ? Date.from(LocalDate.parse(text.trim()).atStartOfDay(ZoneOffset.UTC).toInstant()) : Date.from(Instant.parse(text.trim()));
		return text;
	}

	/**
	 * The number in the type of the original one (Int32, Int64, Decimal128 or Double).
	 */
	static Object asTypeOf(final Object original, final double value) {
		if (original instanceof Integer)
			return (int)Math.round(value);
		if (original instanceof Long)
			return Math.round(value);
		if (original instanceof Decimal128)
			return new Decimal128(BigDecimal.valueOf(value));
		return value;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == getClass() && this.values.equals(((DMConfigurationInfo)obj).values);
	}

	@Override
	public int hashCode() {
		return this.values.hashCode();
	}

	@Override
	public String toString() {
		return this.values.keySet().stream().map(key -> key + " " + format(key)).collect(Collectors.joining(", "));
	}
}
