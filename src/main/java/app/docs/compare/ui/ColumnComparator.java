/*
 * Sorts KeyValueMap rows by the panel renderer's text for the listener's field. Rows therefore
 * follow the text order of the shown values, not the values' own type: "10" sorts before "9".
 */
package app.docs.compare.ui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import app.compare.KeyValueMap;
import t3.utils.swt.LayoutHelper;

/**
 * Orders rows by the rendered value of the listener's match field, reversed when sorting down.
 */
class ColumnComparator extends ViewerComparator {
  final ColumnSortListener listener;

  ColumnComparator(ColumnSortListener listener) {
    this.listener = listener;
  }

  @Override
  public int compare(Viewer viewer, Object e1, Object e2) {
    String v1 = listener.panel.renderer.render(((KeyValueMap) e1).getValue(listener.field.fieldName));
    String v2 = listener.panel.renderer.render(((KeyValueMap) e2).getValue(listener.field.fieldName));
    int cat = v1.compareTo(v2);
    // The direction is read from the table on every comparison, and DOWN reverses the sign of the
    // result.
    if (listener.panel.table.getSortDirection() == LayoutHelper.sortFlag(SWT.DOWN)) {
      cat = -cat;
    }
    return cat;
  }
}
