/*
 * Supplies a table column's text. A KeyValueMap row gets the panel renderer's text for the match's
 * field, and any other element gets an empty cell.
 */
package app.docs.compare.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.compare.FieldMatch;
import app.compare.KeyValueMap;

/**
 * Shows the row's value of one match field.
 */
class FieldLabelProvider extends ColumnLabelProvider {
  final DocumentsTablePanel panel;
  final FieldMatch          match;

  FieldLabelProvider(DocumentsTablePanel panel, FieldMatch match) {
    this.panel = panel;
    this.match = match;
  }

  @Override
  public String getText(Object o) {
    if (o instanceof KeyValueMap) {
      return panel.renderer.render(((KeyValueMap) o).getValue(match.fieldName));
    }
    return "";
  }
}
