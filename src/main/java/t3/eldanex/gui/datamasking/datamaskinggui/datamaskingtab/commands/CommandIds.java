package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The identifiers the data masking tab registers its commands under.
 */
public final class CommandIds {
	/** Applies the rule editor to the selected units. */
	public static final UUID APPLY = UUID.nameUUIDFromBytes("DataMasking.apply".getBytes(StandardCharsets.UTF_8));
	/** Masks the sample documents with the enabled units. */
	public static final UUID RUN = UUID.nameUUIDFromBytes("DataMasking.run".getBytes(StandardCharsets.UTF_8));
	/** Any other change of the units. */
	public static final UUID EDIT = UUID.nameUUIDFromBytes("DataMasking.edit".getBytes(StandardCharsets.UTF_8));

	private CommandIds() {
	}
}
