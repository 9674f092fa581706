/*
 * Binds a text field's text to a keyed saved state through ValueBinding, saving it on each modify
 * event.
 */
package t3.utils.state.bindings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import t3.utils.state.ControlBinding;

public final class TextFactory {

	private TextFactory() {
	}

	public static ControlBinding forText(Text text, String key) {
		return ValueBinding.bind(key, () -> new ValueBinding(text, text::getText, v -> text.setText((String) v), SWT.Modify));
	}
}
