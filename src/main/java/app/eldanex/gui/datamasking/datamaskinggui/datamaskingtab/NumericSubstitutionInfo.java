package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Random;

/**
 * Replaces the number by a fixed one of its type.
 */
public class NumericSubstitutionInfo extends DMConfigurationInfo {
	public NumericSubstitutionInfo() {
		this.values.put("value", 0.0);
	}

	@Override
	Class<?> valueType() {
		return Number.class;
	}

	@Override
	Object apply(final Object value, final Random random) {
		return asTypeOf(value, (Double)this.values.get("value"));
	}
}
