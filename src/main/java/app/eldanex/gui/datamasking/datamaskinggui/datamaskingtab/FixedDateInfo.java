/*
 * Masks a date by returning the fixed instant stored under the "date" setting, whatever the
 * incoming value.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Date;
import java.util.Random;

/**
 * Replaces the date by a fixed one.
 */
public class FixedDateInfo extends DMConfigurationInfo {
	public FixedDateInfo() {
		this.values.put("date", new Date(946_684_800_000L));
	}

	@Override
	Class<?> valueType() {
		return Date.class;
	}

	@Override
	Object apply(final Object value, final Random random) {
		// A new Date each call, so changing a returned Date does not alter the stored setting.
		return new Date(((Date)this.values.get("date")).getTime());
	}
}
