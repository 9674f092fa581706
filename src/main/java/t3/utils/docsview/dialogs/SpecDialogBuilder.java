/*
 * Collects a SpecDialog's settings one at a time and passes them to its package-private
 * constructor. Settings never set stay null for the value and false for both size flags.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.swt.widgets.Shell;

/**
 * Builds a {@link SpecDialog}.
 */
public class SpecDialogBuilder {

    private final Shell shell;
    private final String fieldName;
    private String value;
    private boolean minEnabled;
    private boolean maxEnabled;

    public SpecDialogBuilder(Shell shell, String fieldName) {
        this.shell = shell;
        this.fieldName = fieldName;
    }

    public SpecDialogBuilder withValue(String value) {
        this.value = value;
        return this;
    }

    public SpecDialogBuilder withMinEnabled(boolean minEnabled) {
        this.minEnabled = minEnabled;
        return this;
    }

    public SpecDialogBuilder withMaxEnabled(boolean maxEnabled) {
        this.maxEnabled = maxEnabled;
        return this;
    }

    /**
     * Each call makes a new dialog from the current settings, so one builder can make several
     * dialogs.
     */
    public SpecDialog build() {
        return new SpecDialog(shell, fieldName, value, minEnabled, maxEnabled);
    }
}
