/*
 * Masks every Boolean with the stored "value" parameter, false by default, ignoring the original
 * value and the random source.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Random;

/**
 * Replaces the boolean by a fixed one.
 */
public class BooleanSubstitutionInfo extends DMConfigurationInfo {
	public BooleanSubstitutionInfo() {
		this.values.put("value", false);
	}

	@Override
	Class<?> valueType() {
		return Boolean.class;
	}

	@Override
	Object apply(final Object value, final Random random) {
		return this.values.get("value");
	}
}
