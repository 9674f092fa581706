package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Random;

/**
 * Adds the percentage of the number to it, keeping its type.
 */
public class AddNumericValueInfo extends DMConfigurationInfo {
	public AddNumericValueInfo() {
		this.values.put("percentage", 10.0);
	}

	@Override
	Class<?> valueType() {
		return Number.class;
	}

	@Override
	Object apply(final Object value, final Random random) {
		return asTypeOf(value, ((Number)value).doubleValue() * (1 + sign() * (Double)this.values.get("percentage") / 100));
	}

	int sign() {
		return 1;
	}
}
