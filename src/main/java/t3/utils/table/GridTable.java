package t3.utils.table;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * The SWT table that a {@link DataTable} draws its rows and columns in.
 */
public class GridTable extends Composite {

    private final Table table;

    private GridTable(Composite parent, int style, int tableStyle) {
        super(parent, style);
        setLayout(new FillLayout());
        table = new Table(this, tableStyle);
    }

    /**
     * A table with one or many selected rows, grid lines or not, whose rows are filled when shown
     * when virtual.
     */
    public static GridTable create(Composite parent, int style, boolean multiSelect, boolean linesVisible, boolean virtual,
            boolean headerVisible) {
        GridTable grid = new GridTable(parent, style, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
                | (multiSelect ? SWT.MULTI : SWT.SINGLE) | (virtual ? SWT.VIRTUAL : 0));
        grid.table.setLinesVisible(linesVisible);
        grid.table.setHeaderVisible(headerVisible);
        return grid;
    }

    public Table getTable() {
        return table;
    }

    /** Lets the rows be dragged; the listener gives the dragged data. */
    public DragSource addDragSupport(int operations, Transfer[] transfers, DragSourceListener listener) {
        DragSource source = new DragSource(table, operations);
        source.setTransfer(transfers);
        source.addDragListener(listener);
        return source;
    }
}
