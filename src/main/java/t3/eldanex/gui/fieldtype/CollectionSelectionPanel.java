/*
 * Shows the reschema target collections in a two-column table of collection name and endpoint; the
 * targets list is itself the viewer input. add appends a target once, refreshes the table and
 * selects the target. setTargets rebuilds the list through add, so the last target in the list
 * ends up selected. getSelection falls back to the first target when nothing is selected.
 * getTargets returns the live list, so direct changes to it show only after the viewer is
 * refreshed.
 */
package t3.eldanex.gui.fieldtype;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

import t3.eldanex.gui.pipeline.CollectionInfo;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The target collections of a reschema, each with the endpoint it is written to; the selected
 * one receives new steps.
 */
public class CollectionSelectionPanel extends Composite {
    /**
     * This same list object is the viewer input, so it has to be changed in place and never
     * replaced.
     */
    private final List<CollectionInfo> targets = new ArrayList<>();
    private final TableViewer viewer;

    public CollectionSelectionPanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        new Label(this, SWT.NONE).setText("Target collections:");
        Composite tablePanel = new Composite(this, SWT.NONE);
        tablePanel.setLayoutData(GridDataBuilder.createFill().build());
        Table table = new Table(tablePanel, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        table.setHeaderVisible(true);
        viewer = new TableViewer(table);
        TableColumnLayout columnLayout = new TableColumnLayout();
        TableViewerColumn name = new TableViewerColumn(viewer, SWT.LEFT);
        name.getColumn().setText("Collection");
        name.setLabelProvider(ColumnLabelProvider.createTextProvider(e -> ((CollectionInfo) e).getName()));
        // Both columns have weight 1, so they share the width equally, each at least 60 pixels
        // wide.
        columnLayout.setColumnData(name.getColumn(), new ColumnWeightData(1, 60));
        TableViewerColumn endpoint = new TableViewerColumn(viewer, SWT.LEFT);
        endpoint.getColumn().setText("Endpoint");
        endpoint.setLabelProvider(new EndpointLabelProvider(this));
        columnLayout.setColumnData(endpoint.getColumn(), new ColumnWeightData(1, 60));
        // TableColumnLayout must be the layout of the table's own parent, which is why the table
        // sits in its own composite.
        tablePanel.setLayout(columnLayout);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setInput(targets);
    }

    /** Adds the target unless it is listed, and selects it. */
    public void add(CollectionInfo target) {
        // contains goes by CollectionInfo.equals, so an equal target is not added a second time
        // but is still selected.
        if (!targets.contains(target)) {
            targets.add(target);
            viewer.refresh();
        }
        viewer.setSelection(new StructuredSelection(target));
    }

    public void setTargets(List<CollectionInfo> list) {
        targets.clear();
        list.forEach(this::add);
    }

    public List<CollectionInfo> getTargets() {
        return targets;
    }

    /** The selected target, else the first. */
    public CollectionInfo getSelection() {
        Object selected = viewer.getStructuredSelection().getFirstElement();
        // With nothing selected and no targets, get(0) throws IndexOutOfBoundsException.
        return selected != null ? (CollectionInfo) selected : targets.get(0);
    }

    public TableViewer getViewer() {
        return viewer;
    }
}
