package t3.utils.shortcuts;

import org.eclipse.swt.SWT;

/**
 * Keys shared by the views.
 */
public final class Shortcuts {

    private Shortcuts() {
    }

    /** The key that opens the selected row: Return. */
    public static int defaultKey() {
        return SWT.CR;
    }
}
