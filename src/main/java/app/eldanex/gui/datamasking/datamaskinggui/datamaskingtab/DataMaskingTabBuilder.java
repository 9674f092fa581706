/*
 * Collects the arguments for a DataMaskingTab and then builds it. create takes the required
 * services, unit list and settings. The with-methods set the optional parts and return the same
 * builder for chaining, and build passes everything to the tab's constructor.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.io.File;
import java.util.List;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.settings.MaskingSettings;
import t3.utils.masking.services.api.DataMaskingServices;
import t3.utils.operation.callback.MaskingCallback;

public class DataMaskingTabBuilder {
	private DataMaskingTabBuilder(final DataMaskingServices services,
								  final List nodes,
								  final MaskingSettings settings) {
		this.services = services;
		this.units = nodes;
		// A null settings argument keeps the fresh MaskingSettings from the field initializer, so
		// the tab never receives null settings.
		if (settings != null)
			this.settings = settings;
	}

	public DataMaskingTabBuilder withCallback(final MaskingCallback callback) {
		this.callback = callback;
		return this;
	}

	public DataMaskingTabBuilder withFile(final File file) {
		this.file = file;
		return this;
	}

	public DataMaskingTabBuilder withPreselected() {
		this.preselected = true;
		return this;
	}

	public DataMaskingTabBuilder withExpanded() {
		this.expanded = true;
		return this;
	}

	public static DataMaskingTabBuilder create(final DataMaskingServices services, final List nodes,
											   final MaskingSettings settings) {
		return new DataMaskingTabBuilder(services, nodes, settings);
	}

	/**
	 * Each call makes a new tab from the builder's current values, so one builder can produce
	 * several tabs.
	 */
	public DataMaskingTab build() {
		return new DataMaskingTab(this.services, this.units, this.settings, this.callback, this.file, this.preselected, this.expanded);
	}

	private final DataMaskingServices services;
	private final List units;
	private MaskingSettings settings = new MaskingSettings();
	private MaskingCallback callback = null;
	private File file = null;
	private boolean preselected = false;
	private boolean expanded = false;
}
