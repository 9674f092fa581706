/*
 * Holds named option values passed as alternating key/value arguments. For example, new
 * Options("a", 1, "b", 2) maps a to 1 and b to 2. An odd argument count or a non-String key throws
 * IllegalArgumentException.
 */
package t3.utils.state;

import java.util.HashMap;
import java.util.Map;

public final class Options {
	private Map values = new HashMap();

	public Options(Object... options) {
		if (options.length % 2 == 1) {
			throw new IllegalArgumentException("requires String, Object pairs");
		}
		for (int i = 0; i < options.length; i += 2) {
			if (!(options[i] instanceof String)) {
				throw new IllegalArgumentException("not a String: " + options[i]);
			}
			this.values.put(options[i], options[i + 1]);
		}
	}

	public Object getOption(String key) {
		return this.values.get(key);
	}

	public void putOption(String key, Object value) {
		this.values.put(key, value);
	}
}
