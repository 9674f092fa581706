/*
 * Binds a check box's checked state to a keyed saved state through ValueBinding, saving it on each
 * selection event.
 */
package t3.utils.state.bindings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import t3.utils.state.ControlBinding;

public final class ButtonFactory {

	private ButtonFactory() {
	}

	/** Keeps whether a check box is checked */
	public static ControlBinding forButton(Button button, String key) {
		// The saved value is cast to Boolean when restored.
		return ValueBinding.bind(key, () -> new ValueBinding(button, button::getSelection, v -> button.setSelection((Boolean) v), SWT.Selection));
	}
}
