/*
 * Masks a string with one random character for each input character, drawn from the "characters"
 * setting, so the result keeps the input's length.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Random;

/**
 * Replaces the string by as many characters drawn at random from the given ones.
 */
public class RandomStringInfo extends DMConfigurationInfo {
	public RandomStringInfo() {
		this.values.put("characters", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
	}

	@Override
	Class<?> valueType() {
		return String.class;
	}

	@Override
	Object apply(final Object value, final Random random) {
		String characters = (String)this.values.get("characters");
		StringBuilder result = new StringBuilder();
		// An empty character set ends the loop at once and gives an empty string, instead of
		// failing in nextInt with a zero bound.
		for (int i = 0; i < ((String)value).length() && !characters.isEmpty(); i++)
			result.append(characters.charAt(random.nextInt(characters.length())));
		return result.toString();
	}
}
