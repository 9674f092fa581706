package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Random;
import java.util.regex.Pattern;

/**
 * Replaces each match of the regular expression (Java syntax, $1 for groups in the replacement).
 */
public class RegexValueInfo extends DMConfigurationInfo {
	public RegexValueInfo() {
		this.values.put("regex", "[A-Za-z0-9]");
		this.values.put("replacement", "*");
	}

	@Override
	Class<?> valueType() {
		return String.class;
	}

	@Override
	Object apply(final Object value, final Random random) {
		return ((String)value).replaceAll((String)this.values.get("regex"), (String)this.values.get("replacement"));
	}

	@Override
	Object parse(final String key, final String text) {
		// A regular expression that does not compile is refused here rather than in the export.
		return key.equals("regex") ? Pattern.compile(text).pattern() : super.parse(key, text);
	}
}
