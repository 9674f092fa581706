/*
 * Asks what a field becomes through three radio buttons, plus two check boxes for an array's size.
 * The min and max flags come in as the boxes' first states. On OK they are replaced by what the
 * user left checked, and the index of the chosen radio button is recorded. validate always returns
 * null, so the form never blocks OK by itself. selectedIndex stays -1 unless OK is pressed.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks what a field becomes: null, an empty object or a preset value, and whether an array
 * value keeps its minimum and maximum size. Built by {@link SpecDialogBuilder}.
 */
public class SpecDialog extends FieldDialog {

    private final String fieldName;
    private final String value;
    private boolean minEnabled;
    private boolean maxEnabled;
    private Button[] choices;
    private Button minButton;
    private Button maxButton;
    private int selectedIndex = -1;

    SpecDialog(Shell shell, String fieldName, String value, boolean minEnabled, boolean maxEnabled) {
        // No visitor is passed, because this dialog formats no values.
        super(shell, null);
        this.fieldName = fieldName;
        this.value = value;
        this.minEnabled = minEnabled;
        this.maxEnabled = maxEnabled;
        setTitle("Change Field " + fieldName);
    }

    @Override
    protected void createFields(Composite area) {
        // Spans both columns of the two-column grid that FieldDialog sets up, as every button made
        // by check does.
        label(area, "Set '" + fieldName + "' to:").setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        // This order fixes what each index returned by getSelectedIndex means: 0, 1 or 2.
        String[] labels = { "null", "an empty object { }", value };
        choices = new Button[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Only the first choice, null, starts selected.
            choices[i] = check(area, labels[i], SWT.RADIO, i == 0);
        }
        minButton = check(area, "Keep the array's minimum size", SWT.CHECK, minEnabled);
        maxButton = check(area, "Cut the array to its maximum size", SWT.CHECK, maxEnabled);
    }

    private Button check(Composite area, String text, int style, boolean selected) {
        Button button = new Button(area, style);
        button.setText(text);
        button.setSelection(selected);
        button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        return button;
    }

    @Override
    protected String validate() {
        return null;
    }

    @Override
    protected void okPressed() {
        // If several buttons report selected, the last one wins. Radio buttons in one composite
        // allow one selection at a time.
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].getSelection()) {
                selectedIndex = i;
            }
        }
        // Overwrites the flags given to the constructor with the user's choice. The boxes are read
        // here, before super.okPressed closes the dialog.
        minEnabled = minButton.getSelection();
        maxEnabled = maxButton.getSelection();
        super.okPressed();
    }

    /** 0 for null, 1 for an empty object, 2 for the preset value. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isMinEnabled() {
        return minEnabled;
    }

    public boolean isMaxEnabled() {
        return maxEnabled;
    }
}
