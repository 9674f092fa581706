/*
 * Mutable ArrayConfig whose setters return the same instance so calls can be chained. Unlike the
 * interface defaults, a new instance starts in EXACT mode, with sub-elements included.
 */
package app.utils.document;

import java.util.ArrayList;
import java.util.List;

public class DefaultArrayConfig implements ArrayConfig {
	private ArrayMode arrayMode = ArrayMode.EXACT;
	private boolean includeSubs = true;

	@Override
	public ArrayMode getArrayMode() {
		return arrayMode;
	}

	@Override
	public boolean getIncludeSubs() {
		return includeSubs;
	}

	public DefaultArrayConfig setArrayMode(ArrayMode value) {
		arrayMode = value;
		return this;
	}

	public DefaultArrayConfig setIncludeSubs(boolean value) {
		includeSubs = value;
		return this;
	}

	public static DefaultArrayConfig create() {
		return new DefaultArrayConfig();
	}

	@Override
	public String toString() {
		return String.format("(Array:%s) (Subs:%s)", getArrayMode(), getIncludeSubs());
	}

	/**
	 * Builds one config for each ArrayMode with includeSubs true and then false, so the list holds
	 * twice as many entries as there are modes.
	 */
	static List allCombinations() {
		var result = new ArrayList<>();
		for (var m : ArrayMode.values()) {
			for (var i : new boolean[] {true, false}) {
				result.add(DefaultArrayConfig.create().setArrayMode(m).setIncludeSubs(i));
			}
		}
		return result;
	}
}
