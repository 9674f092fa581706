/*
 * Masks a string by returning the "value" setting in its place, whatever the input's length or
 * content.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Random;

/**
 * Replaces the whole string by a fixed one.
 */
public class SubstitutionStringInfo extends DMConfigurationInfo {
	public SubstitutionStringInfo() {
		this.values.put("value", "XXXX");
	}

	@Override
	Class<?> valueType() {
		return String.class;
	}

	@Override
	Object apply(final Object value, final Random random) {
		return this.values.get("value");
	}
}
