/*
 * Collects node-value pairs and, on applyTo, splits them into groups with EntryGroupCollector and
 * randomly swaps the values within each group. Each change is logged, and every node is passed
 * with its new value to the registered listeners.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.settings.MaskingSettings;
import app.utils.document.DocumentNode;

public class MaskedValueShuffler {
	public void put(final DocumentNode element, final Object value) {
		// The store holds at most MAX_ENTRIES pairs: once it has 1000, it is emptied before the
		// new pair goes in, leaving just that one.
		if (this.values.size() >= MaskedValueShuffler.MAX_ENTRIES)
			// Clear values.
			clear();
		this.values.put(element, value);
	}
	void clear() {
		this.values.clear();
	}

	public void addListener(final BiConsumer<DocumentNode, Object> listener) {
		this.listeners.add(listener);
	}

	public void applyTo(final MaskingSettings settings) {
		// The settings must be stored before grouping, because shuffleValues reads their options
		// for the change log.
		this.settings = settings;
		this.values.entrySet().stream().
			collect(this.collector).forEach(this::shuffleValues);
	}

	void shuffleValues(final Map<DocumentNode, Object> values) {
		// Skip groups that are too large.
		if (values.size() >= MaskedValueShuffler.MAX_ENTRIES)
			return;

		// Shuffle values.
		List<Object> entryValues = new ArrayList<>(values.values());
		Collections.shuffle(entryValues);

		// Set values.
		Iterator<Object> iterator = entryValues.iterator();
		for (Map.Entry<DocumentNode, Object> entry : values.entrySet()) {
			DocumentNode entryNode = entry.getKey();
			Object oldValue = entryNode.getValue();
			// The iterator yields exactly one shuffled value per entry because both come from the
			// same group; a value may land back on its own node.
			Object newValue = iterator.next();
			entry.setValue(newValue);
			ValueChangeLogger.log(ValueChangeLogger.getFieldName(entryNode), entryNode, oldValue, newValue, true, this.settings.getOptions());
		}

		// Notify.
		notifyListeners(values);
	}
	private void notifyListeners(final Map<DocumentNode, Object> masks) {
		for (BiConsumer<DocumentNode, Object> listener : this.listeners)
			masks.forEach(listener);
	}

	private MaskingSettings settings;
	private final EntryGroupCollector collector = new EntryGroupCollector(this);
	private final Map<DocumentNode, Object> values = new HashMap<DocumentNode, Object>();
	private final List<BiConsumer<DocumentNode, Object>> listeners = new ArrayList<BiConsumer<DocumentNode, Object>>();

	private static final int MAX_ENTRIES = 1000;
}
