package t3.utils.state.bindings;

import org.eclipse.swt.SWT;

import t3.utils.editor.controls.MaskingCallback;
import t3.utils.state.ControlBinding;

public final class MaskingFactory {

	private MaskingFactory() {
	}

	public static ControlBinding forMasking(MaskingCallback editor, String key) {
		return ValueBinding.bind(key, () -> new ValueBinding(editor, editor::getText, v -> editor.setText((String) v), SWT.Modify));
	}
}
