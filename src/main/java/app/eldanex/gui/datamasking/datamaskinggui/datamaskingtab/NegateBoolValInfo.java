package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Random;

/**
 * Turns true into false and false into true.
 */
public class NegateBoolValInfo extends DMConfigurationInfo {
	@Override
	Class<?> valueType() {
		return Boolean.class;
	}

	@Override
	Object apply(final Object value, final Random random) {
		return !(Boolean)value;
	}
}
