package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridLayout;

/**
 * Builds a {@link GridLayout} in one chain: {@code GridLayoutBuilder.create().columns(2).build()}.
 * The four-sided padding adds to the margins, as in SWT.
 */
public final class GridLayoutBuilder {

    private final GridLayout layout;

    private GridLayoutBuilder(GridLayout layout) {
        this.layout = layout;
    }

    /** SWT's defaults: one column, margins and spacing of 5. */
    public static GridLayoutBuilder create() {
        return new GridLayoutBuilder(new GridLayout());
    }

    /** Margins and spacing of the standard dialog look, from the dialog font. */
    public static GridLayoutBuilder createDefault() {
        return new GridLayoutBuilder(GridLayoutFactory.swtDefaults().create());
    }

    /** No margins, standard spacing. */
    public static GridLayoutBuilder fillDefaults() {
        return new GridLayoutBuilder(GridLayoutFactory.fillDefaults().create());
    }

    /** For a row of tool bars: no margins and no spacing. */
    public static GridLayoutBuilder createToolbar() {
        return create().margins(0, 0).spacing(0, 0);
    }

    public GridLayoutBuilder columns(int columns) {
        layout.numColumns = columns;
        return this;
    }

    public GridLayoutBuilder equalWidth(boolean equal) {
        layout.makeColumnsEqualWidth = equal;
        return this;
    }

    public GridLayoutBuilder margins(int width, int height) {
        layout.marginWidth = width;
        layout.marginHeight = height;
        return this;
    }

    public GridLayoutBuilder padding(int left, int right, int top, int bottom) {
        layout.marginLeft = left;
        layout.marginRight = right;
        layout.marginTop = top;
        layout.marginBottom = bottom;
        return this;
    }

    public GridLayoutBuilder spacing(int horizontal, int vertical) {
        layout.horizontalSpacing = horizontal;
        layout.verticalSpacing = vertical;
        return this;
    }

    public GridLayout build() {
        return layout;
    }
}
