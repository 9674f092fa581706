/*
 * Orders the DocumentsTablePanel rows, each cast to KeyValueMap, by how many values they hold on
 * one side. Source set size is used when sortBySource is true, otherwise target set size. The
 * order is ascending, and the result is negated to descend when the table's sort direction equals
 * LayoutHelper.sortFlag(SWT.DOWN).
 */
package app.docs.compare.ui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import app.compare.KeyValueMap;
import t3.utils.swt.LayoutHelper;

class SortComparator extends ViewerComparator {
  final boolean sortBySource;
  final  DocumentsTablePanel panel;

  SortComparator(DocumentsTablePanel panel, boolean sourceColumn) {
    this.panel = panel;
    this.sortBySource = sourceColumn;
  }

  @Override
  public int compare(Viewer viewer, Object e1, Object e2) {
    int cat = 0;
    KeyValueMap m1 = (KeyValueMap) e1;
    KeyValueMap m2 = (KeyValueMap) e2;
    if (sortBySource) {
      cat = Integer.compare(m1.getSourceSet().size(), m2.getSourceSet().size());
    } else {
      cat = Integer.compare(m1.getTargetSet().size(), m2.getTargetSet().size());
    }
    if (panel.table.getSortDirection() == LayoutHelper.sortFlag(SWT.DOWN)) {
      cat = -cat;
    }
    return cat;
  }
}
