package t3.utils.state.bindings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;

import t3.utils.state.ControlBinding;

public final class ComboFactory {

	private ComboFactory() {
	}

	/** The combo's text is kept; a read-only combo selects the item of that text */
	public static ControlBinding forCombo(Combo combo, String key) {
		return ValueBinding.bind(key, () -> new ValueBinding(combo, combo::getText, v -> combo.setText((String) v), SWT.Modify, SWT.Selection));
	}
}
