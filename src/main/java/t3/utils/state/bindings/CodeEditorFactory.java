/*
 * Binds a code editor's text to a keyed saved state through ValueBinding, saving it again on each
 * modify event.
 */
package t3.utils.state.bindings;

import org.eclipse.swt.SWT;

import t3.utils.editor.controls.CodeEditor;
import t3.utils.state.ControlBinding;

public final class CodeEditorFactory {

	private CodeEditorFactory() {
	}

	public static ControlBinding forCodeEditor(CodeEditor editor, String key) {
		return ValueBinding.bind(key, () -> new ValueBinding(editor, editor::getText, v -> editor.setText((String) v), SWT.Modify));
	}
}
