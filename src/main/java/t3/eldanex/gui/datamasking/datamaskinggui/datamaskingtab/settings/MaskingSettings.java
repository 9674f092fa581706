package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.settings;

import java.util.EnumSet;
import java.util.Set;

import t3.utils.settings.SettingsStore;

/**
 * How masking runs, from the "DataMasking" settings section: logChanges=true logs each value that
 * masking changes.
 */
public class MaskingSettings {
	public enum Option {
		LOG_CHANGES
	}

	private final Set<Option> options = EnumSet.noneOf(Option.class);

	public MaskingSettings() {
		if (Boolean.parseBoolean(SettingsStore.getInstance().getSection("DataMasking").getProperty("logChanges", "false")))
			this.options.add(Option.LOG_CHANGES);
	}

	public Set<Option> getOptions() {
		return this.options;
	}
}
