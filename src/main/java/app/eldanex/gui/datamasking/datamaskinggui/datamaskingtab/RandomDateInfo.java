package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Date;
import java.util.Random;

/**
 * Replaces the date by one drawn at random from the range, from inclusive, to exclusive.
 */
public class RandomDateInfo extends DMConfigurationInfo {
	public RandomDateInfo() {
		this.values.put("from", new Date(0L));
		this.values.put("to", new Date(1_893_456_000_000L));
	}

	@Override
	Class<?> valueType() {
		return Date.class;
	}

	@Override
	Object apply(final Object value, final Random random) {
		long from = ((Date)this.values.get("from")).getTime();
		long to = ((Date)this.values.get("to")).getTime();
		return new Date(to > from ? random.nextLong(from, to) : from);
	}
}
