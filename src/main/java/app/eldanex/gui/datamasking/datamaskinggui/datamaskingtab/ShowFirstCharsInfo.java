/*
 * Masks a string by keeping its first count characters and repeating the mask setting once for
 * each other character; kept and fill are shared with the last-characters subclass.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Random;

/**
 * Keeps the first count characters and replaces each other one by the mask.
 */
public class ShowFirstCharsInfo extends DMConfigurationInfo {
	public ShowFirstCharsInfo() {
		this.values.put("count", 4);
		this.values.put("mask", "*");
	}

	@Override
	Class<?> valueType() {
		return String.class;
	}

	@Override
	Object apply(final Object value, final Random random) {
		String text = (String)value;
		// With count 4 and mask "*", "abcdefg" becomes "abcd***".
		return text.substring(0, kept(text)) + fill(text.length() - kept(text));
	}

	int kept(final String text) {
		// Clamps count to 0..length: count 4 on "abc" keeps 3, a negative count keeps none.
		return Math.min(Math.max((Integer)this.values.get("count"), 0), text.length());
	}

	String fill(final int count) {
		return ((String)this.values.get("mask")).repeat(count);
	}
}
