package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Builds a {@link GridData} in one chain: {@code GridDataBuilder.create().align(..).grab(..).build()}.
 */
public final class GridDataBuilder {

    private final GridData data;

    private GridDataBuilder(GridData data) {
        this.data = data;
    }

    /** Fills its cell both ways and grabs no space. */
    public static GridDataBuilder create() {
        return new GridDataBuilder(new GridData(SWT.FILL, SWT.FILL, false, false));
    }

    /** SWT's defaults: at the start of its cell, centred vertically, grabbing no space. */
    public static GridDataBuilder createDefault() {
        return new GridDataBuilder(new GridData());
    }

    /** Fills its cell and grabs the spare space both ways. */
    public static GridDataBuilder createFill() {
        return new GridDataBuilder(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    /** A bar across its row: fills and grabs the width, centred vertically. */
    public static GridDataBuilder createBar() {
        return new GridDataBuilder(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    public GridDataBuilder align(int horizontal, int vertical) {
        data.horizontalAlignment = horizontal;
        data.verticalAlignment = vertical;
        return this;
    }

    public GridDataBuilder grab(boolean horizontal, boolean vertical) {
        data.grabExcessHorizontalSpace = horizontal;
        data.grabExcessVerticalSpace = vertical;
        return this;
    }

    public GridDataBuilder span(int columns, int rows) {
        data.horizontalSpan = columns;
        data.verticalSpan = rows;
        return this;
    }

    /** Preferred size; SWT.DEFAULT (-1) keeps the computed one. */
    public GridDataBuilder hint(int width, int height) {
        data.widthHint = width;
        data.heightHint = height;
        return this;
    }

    public GridDataBuilder indent(int horizontal, int vertical) {
        data.horizontalIndent = horizontal;
        data.verticalIndent = vertical;
        return this;
    }

    public GridDataBuilder minimumSize(int width, int height) {
        data.minimumWidth = width;
        data.minimumHeight = height;
        return this;
    }

    public GridData build() {
        return data;
    }
}
