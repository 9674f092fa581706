/*
 * Renders the source-count column: the size of a KeyValueMap's source set as text, for example "3"
 * for three entries, and an empty string for any other element.
 */
package app.docs.compare.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.compare.KeyValueMap;

class SourceCountLabelProvider extends ColumnLabelProvider {
  final DocumentsTablePanel panel;

  SourceCountLabelProvider(DocumentsTablePanel panel) {
    this.panel = panel;
  }

  @Override
  public String getText(Object o) {
    if (o instanceof KeyValueMap) {
      return ((KeyValueMap) o).getSourceSet().size() + "";
    }
    return "";
  }
}
