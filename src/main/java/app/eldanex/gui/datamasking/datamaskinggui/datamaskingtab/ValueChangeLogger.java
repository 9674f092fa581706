/*
 * Static helpers that name a field by its node path and write one info log line per changed value,
 * only when the options include LOG_CHANGES.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Set;

import org.pmw.tinylog.Logger;

import app.utils.document.DocumentNode;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.settings.MaskingSettings;

/**
 * Logs each value that masking changes, when the masking settings ask for it.
 */
public class ValueChangeLogger {
	private ValueChangeLogger() {
	}

	public static String getFieldName(final DocumentNode node) {
		return node.getPath();
	}

	public static void log(final String field, final DocumentNode node, final Object oldValue, final Object newValue,
						   final boolean shuffled, final Set<MaskingSettings.Option> options) {
		// The line says whether the value was shuffled or masked, and names the document by its
		// root source.
		if (options.contains(MaskingSettings.Option.LOG_CHANGES))
			Logger.info("{} {} of document {}: {} -> {}", shuffled ? "Shuffled" : "Masked", field, node.getRootSource(), oldValue, newValue);
	}
}
