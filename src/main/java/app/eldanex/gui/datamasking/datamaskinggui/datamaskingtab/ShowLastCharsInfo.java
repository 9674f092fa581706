package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Random;

/**
 * Keeps the last count characters and replaces each other one by the mask.
 */
public class ShowLastCharsInfo extends ShowFirstCharsInfo {
	@Override
	Object apply(final Object value, final Random random) {
		String text = (String)value;
		return fill(text.length() - kept(text)) + text.substring(text.length() - kept(text));
	}
}
