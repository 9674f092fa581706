/*
 * Shows a job's IndexedUnit rows as a single-selection table with a header and grid lines, with
 * one column per label provider. ArrayContentProvider takes the list passed to setInput, so
 * calling refresh after that list changes redraws the rows. Tooltip support lets the columns'
 * label providers show tooltips.
 */
package t3.eldanex.gui.jobs.ui;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.jobs.ui.labels.UnitIndexLabelProvider;
import t3.eldanex.gui.jobs.ui.labels.UnitNameLabelProvider;
import t3.eldanex.gui.jobs.ui.labels.UnitStyledLabelProvider;

/**
 * The units of a job, one IndexedUnit a row: its number, its source collection and its target
 * file (or the target's error message).
 */
class UnitsTable extends TableViewer {

    UnitsTable(Composite parent) {
        super(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        getTable().setHeaderVisible(true);
        getTable().setLinesVisible(true);
        setContentProvider(ArrayContentProvider.getInstance());
        column("#", 40, new UnitIndexLabelProvider());
        column("Source", 240, new DelegatingStyledCellLabelProvider(new UnitStyledLabelProvider()));
        column("Target", 420, new UnitNameLabelProvider());
        // The narrow, untitled last column gets a label provider that is given this viewer.
        column("", 20, new ViewerCellLabelProvider(this));
        ColumnViewerToolTipSupport.enableFor(this);
    }

    /**
     * Widths are in pixels, and each column gets its own label provider, so cells are rendered
     * column by column.
     */
    private void column(String title, int width, CellLabelProvider labelProvider) {
        TableViewerColumn column = new TableViewerColumn(this, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(labelProvider);
    }
}
