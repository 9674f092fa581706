/*
 * Chooses a control-specific binding factory from the SWT control's runtime type and passes the
 * control and key through to it. Only check-style buttons are supported among buttons, and any
 * other control type is rejected with an exception rather than given a default binding.
 */
package t3.utils.state;

import org.apache.commons.lang3.NotImplementedException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import t3.utils.state.bindings.ButtonFactory;
import t3.utils.state.bindings.ComboFactory;
import t3.utils.state.bindings.CodeEditorFactory;
import t3.utils.state.bindings.TextFactory;
import t3.utils.editor.controls.CodeEditor;

public abstract class ControlBinding implements Stateful {

	/* Create a control-specific binding for the control; throws if not implemented */
	public static ControlBinding create(Control control, String key) {
		
		if (control instanceof Text) {
			return TextFactory.forText((Text) control, key);
		} else if (control instanceof Combo) {
			return ComboFactory.forCombo((Combo) control, key);
		} else if (control instanceof CodeEditor) {
			return CodeEditorFactory.forCodeEditor((CodeEditor) control, key);
		} else if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
			return ButtonFactory.forButton((Button) control, key);
		} else {
			// A null control also ends here, since every instanceof test is false for null.
			throw new NotImplementedException("not implemented");
		}
		
	}
}
