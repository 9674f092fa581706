/*
 * Shows compared documents as a table with two count columns, for the source and target sides,
 * then one column per effective match field of the model's compare spec. Rows come from
 * setDocuments, which passes any collection to an ArrayContentProvider, and label providers render
 * each cell. Header clicks drive sorting through the package-visible sortColumn, table and viewer
 * fields, which listener classes read and write directly. openSelectedDocument opens a
 * SyncMainWindow for the selected KeyValueMap with both connections and the compare spec.
 */
package app.docs.compare.ui;

import java.util.Collection;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.docs.compare.SyncDialogModel;
import app.compare.FieldMatch;
import app.compare.KeyValueMap;
import t3.utils.AppFeature;
import t3.utils.AppInfo;
import org.apache.commons.lang3.ArrayUtils;
import t3.utils.connman.Connection;
import t3.utils.text.TextRenderer;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutKeyListeners;
import t3.utils.shortcuts.Shortcuts;
import t3.utils.text.TextEscapers;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;
import t3.utils.swt.ControlFactory;

public class DocumentsTablePanel extends Composite {
  private final SyncDialogModel model;
  Table                         table;
  TableViewer                   viewer;
  /**
   * Column currently sorted on, or null when unsorted; compared by identity to decide between
   * starting a new sort and cycling the current one.
   */
  TableColumn                   sortColumn = null;
  /**
   * Starts disabled; nothing in this class enables it.
   */
  final Button                  showDocsButton;
  TextRenderer                  renderer   = new TextRenderer();
  private Connection            sourceConn;
  private Connection            targetConn;

  public DocumentsTablePanel(Connection sourceConn, Connection targetConn, Composite parent,
      SyncDialogModel model) {
    super(parent, SWT.NONE);
    this.sourceConn = sourceConn;
    this.targetConn = targetConn;
    this.model = model;
    // Two grid columns that are not forced to equal width: the table container fills and grabs the
    // spare space, and the button sits beside it, aligned to the top.
    setLayout(GridLayoutBuilder.create().columns(2).equalWidth(false)
        .padding(8, 8, 5, 8).build());

    // Runs before the button is made, so the table container takes the first grid cell and the
    // button the second.
    createTable();
    showDocsButton = new Button(this, SWT.PUSH);
    showDocsButton.setText("Show Documents");
    showDocsButton.setEnabled(false);
    showDocsButton
        .setLayoutData(GridDataBuilder.createDefault().align(SWT.CENTER, SWT.TOP).build());
    showDocsButton.addSelectionListener(new ShowDocsListener(this));
  }

  /**
   * Empty hook, called by FocusGainedRefresher each time the table gains focus.
   */
  public void onActivated() {}

  /**
   * Same three-state cycle as ColumnSortListener, but installs a SortComparator that receives the
   * bySource flag.
   */
  void sortByColumn(TableColumn column, boolean bySource) {
    if (sortColumn != column) {
      sortColumn = column;
      table.setSortDirection(LayoutHelper.sortFlag(SWT.UP));
      table.setSortColumn(column);
      viewer.setComparator(new SortComparator(this, bySource));
    }
    else {
      // A repeat click moves to the next direction. When the table then reports none, column,
      // comparator and sortColumn are all cleared, so the next click starts again ascending.
      int direction = LayoutHelper.nextSortFlag(LayoutHelper.sortFlag(table.getSortDirection()));
      table.setSortDirection(LayoutHelper.sortFlag(direction));
      if (table.getSortDirection() == LayoutHelper.sortFlag(SWT.NONE)) {
        table.setSortColumn(null);
        viewer.setComparator(null);
        sortColumn = null;
      }
    }
    viewer.refresh();
  }

  /**
   * Creates the documents table with its count columns and one column per matched field.
   */
  private void createTable() {
    Composite tableContainer = new Composite(this, SWT.NONE);
    tableContainer
        .setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

    table = ControlFactory.TABLE.create(tableContainer);
    table.setHeaderVisible(true);

    TableColumn sourceCol = new TableColumn(table, SWT.NONE);
    sourceCol.setText("# Source Documents");
    sourceCol.addSelectionListener(new SourceCountSortListener(this, sourceCol));

    TableColumn targetCol = new TableColumn(table, SWT.NONE);
    targetCol.setText("# Target Documents");
    targetCol.addSelectionListener(new TargetCountSortListener(this, targetCol));

    // Column count and getMatch(i) read the same effective match list, so fieldCols[i] and match i
    // line up.
    TableColumn[] fieldCols = new TableColumn[model.getCompareSpec().getEffectiveMatchFields().size()];
    for (int i = 0; i < fieldCols.length; i++) {
      FieldMatch match = model.getCompareSpec().getEffectiveMatchFields().getMatch(i);
      fieldCols[i] = new TableColumn(table, LayoutHelper.sortFlag(SWT.NONE));
      TableColumn col = fieldCols[i];
      // Field names are escaped for label text before becoming header text.
      col.setText(TextEscapers.LABEL.escape(match.fieldName));
      col.addSelectionListener(new ColumnSortListener(this, col, match));
    }

    // Every column, count and field alike, gets weight 1, so the width is split evenly: with three
    // match fields, each of the five columns gets about a fifth.
    TableColumnLayout layout = new TableColumnLayout();
    layout.setColumnData(sourceCol, new ColumnWeightData(1));
    layout.setColumnData(targetCol, new ColumnWeightData(1));

    for (TableColumn col : fieldCols) {
      layout.setColumnData(col, new ColumnWeightData(1));
    }

    // TableColumnLayout has to sit on a composite whose only child is the table, which is why the
    // table lives in its own container.
    tableContainer.setLayout(layout);

    // Viewer columns wrap the existing TableColumns, so each label provider is attached to the
    // header it belongs with.
    viewer = new TableViewer(table);
    TableViewerColumn sourceViewerCol = new TableViewerColumn(viewer, sourceCol);
    TableViewerColumn targetViewerCol = new TableViewerColumn(viewer, targetCol);

    sourceViewerCol.setLabelProvider(new SourceCountLabelProvider(this));
    targetViewerCol.setLabelProvider(new TargetCountLabelProvider(this));

    // Index i again pairs fieldCols[i] with getMatch(i), so each FieldLabelProvider renders the
    // field its header names.
    for (int i = 0; i < fieldCols.length; i++) {
      FieldMatch match = model.getCompareSpec().getEffectiveMatchFields().getMatch(i);
      new TableViewerColumn(viewer, fieldCols[i]).setLabelProvider(new FieldLabelProvider(this,
          match));
    }

    // Each element of the Collection given to setDocuments becomes one row.
    viewer.setContentProvider(new ArrayContentProvider());

    table.addSelectionListener(new TableSelectionListener(this));
    // The default shortcut key pressed on the table calls openSelectedDocument.
    final ShortcutBinder showDetailBinder = new ShortcutBinder();
    showDetailBinder.bindKey(Shortcuts.defaultKey()).onInvoke(this::openSelectedDocument);
    table.addKeyListener(ShortcutKeyListeners.forBinder(showDetailBinder));
    table.addMouseListener(new DoubleClickListener(this));
    table.addFocusListener(new FocusGainedRefresher(this));
  }

  public void setDocuments(Collection results) {
    viewer.setInput(results);
  }

  final void openSelectedDocument() {
    // Returns silently unless the COMPARE_AND_SYNC feature is allowed for this shell.
    if (!AppInfo.isAllowed(getShell(), AppFeature.COMPARE_AND_SYNC)) return;
    TableItem item[] = table.getSelection();
    // Handles both a null and an empty selection array.
    if (ArrayUtils.isEmpty(item)) {
      return;
    }
    // Only the first selected item is used, and only when its data is a KeyValueMap; other row
    // data is ignored.
    if (item[0].getData() instanceof KeyValueMap) {
      KeyValueMap map = (KeyValueMap) item[0].getData();
      // Each call opens a new window, with its data, connections and compare spec set before
      // open().
      SyncMainWindow win = new SyncMainWindow(getShell());
      win.setData(map);
      win.setSourceConnection(sourceConn);
      win.setTargetConnection(targetConn);
      win.setCompareSpec(model.getCompareSpec());
      win.open();
    }
  }
}
