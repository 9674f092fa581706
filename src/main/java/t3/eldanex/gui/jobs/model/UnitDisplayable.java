/*
 * Four text views of a job unit that the column label providers read to render a table row.
 */
package t3.eldanex.gui.jobs.model;

import org.eclipse.jface.viewers.StyledString;

public interface UnitDisplayable {
    String getDisplayText();

    String getTooltip();
    StyledString getStyledText();
    String getTitle();
}
