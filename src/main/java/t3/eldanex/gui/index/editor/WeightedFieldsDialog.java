/*
 * Reuses the field-choice dialog with its own title and prompt, for picking the fields that should
 * get a text-index weight.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.utils.document.DocumentRoot;
import t3.utils.gui.dialogs.FieldChoiceDialog;

public class WeightedFieldsDialog extends FieldChoiceDialog {
	
	public WeightedFieldsDialog(Shell parentShell, DocumentRoot data) {
		super(parentShell, data);
		setDialogTitle("Choose Weighted Field(s)");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Control composite = super.createDialogArea(parent);
		// Done after the base dialog area is built, so this prompt is the label's final text.
		messageLabel.setText("Or choose fields for which you want to set a weight");
		return composite;
	}

}
