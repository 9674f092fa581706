/*
 * Labels document tree nodes in a comparison. Text comes from FieldTextFormatter with the current
 * visitor, the background from each node's diff state unless the field is ignored, and the
 * foreground from the compare mode plus the key, specific and ignored field lists. The list
 * setters store new FieldMatchList objects, except that a null specific or ignored list stays
 * null. Theme colours are requested with system colours as their defaults.
 */
package app.docs.compare.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import app.compare.CompareMode;
import app.compare.FieldMatchList;
import t3.utils.NodeVisitor;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.gui.theming.Theme;

public class StyledDocumentLabelProvider extends ColumnLabelProvider
    implements IStyledLabelProvider {
  protected FieldMatchList keyField;
  protected FieldMatchList specificField;
  protected FieldMatchList ignoredField;
  protected CompareMode           matchMode;
  /**
   * defaultColor dims fields that are not compared; matchTextColor marks key fields.
   */
  protected Color                 defaultColor;
  protected Color                 matchTextColor;
  protected NodeVisitor           visitor;

  public StyledDocumentLabelProvider(NodeVisitor visitor, FieldMatchList keyField,
      CompareMode matchMode, FieldMatchList specificField, FieldMatchList ignoredField) {
    // The constructor uses the same setters as later updates, so the lists are built the same way
    // in both cases.
    setKeyField(keyField);
    setSpecificField(specificField);
    setIgnoredField(ignoredField);
    this.matchMode = matchMode;
    this.visitor = visitor;
    // Dark gray and the match colour are looked up once here, whereas the normal text colour is
    // looked up on every getForeground call.
    Display display = Display.getDefault();
    defaultColor = display.getSystemColor(SWT.COLOR_DARK_GRAY);
    matchTextColor = Theme.getColor("dcs-match-field-text", display
        .getSystemColor(SWT.COLOR_BLUE));
  }

  public void setVisitor(NodeVisitor visitor) {
    this.visitor = visitor;
  }

  @Override
  public Color getBackground(Object element) {
    Color backColor = null;
    if (element instanceof DocumentNode) {
      DocumentNode dn = (DocumentNode) element;
      // Ignored fields, and nodes without a diff state, get the excluded-field background; a null
      // ignored list ignores nothing.
      if ((ignoredField == null || !ignoredField.matchesField(dn)) && dn.getDiffState() != null) {
        backColor = dn
            .getDiffState().getSyncColour();
      }
      else {
        backColor = Theme.getColor("tertiary-background", Theme.getColor("dcs-field-excluded-background", Display
            .getDefault().getSystemColor(SWT.COLOR_GRAY)));
      }
    }
    // Non-document elements, and nodes whose sync colour is null, fall back to the inherited
    // background.
    if (backColor == null) {
      return super.getBackground(element);
    }
    else {
      return backColor;
    }
  }

  @Override
  public Color getForeground(Object element) {
    if (!(element instanceof DocumentNode)) {
      return super.getForeground(element);
    }
    Color textColor = Theme.getColor("text", Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
    
    // Roots take the normal text colour before any path is checked.
    if (element instanceof DocumentRoot) {
      return textColor;
    }
    String path = ((DocumentNode) element).getPath();
    // Key-field paths are highlighted in every mode, because this check comes before the mode
    // checks.
    if (keyField.matchesPath(path)) {
      return matchTextColor;
    }
    if (matchMode == CompareMode.ALL_FIELDS) {
      return textColor;
    }
    // With specific list [name], path "name" keeps the text colour while path "age" is dimmed.
    if (matchMode == CompareMode.SPECIFIC_FIELDS) {
      if (specificField.matchesPath(path)) {
        return textColor;
      }
      else {
        if (keyField.matchesPath(path)) {
          return textColor;
        }
        else {
          return defaultColor;
        }
      }
    }
    // In IGNORE_FIELDS, only ignored paths are dimmed.
    if (matchMode == CompareMode.IGNORE_FIELDS) {
      if (ignoredField.matchesPath(path)) {
        return defaultColor;
      }
      else {
        return textColor;
      }
    }
    // Any other mode keeps the normal text colour.
    return textColor;
  }

  @Override
  public StyledString getStyledText(Object element) {
    // Plain text with no style ranges; the content depends on the visitor, which setVisitor can
    // replace.
    return new StyledString(FieldTextFormatter.format(element, visitor));
  }

  /**
   * Unlike the specific and ignored setters, null is not special-cased here.
   */
  public void setKeyField(FieldMatchList keyField) {
    this.keyField = new FieldMatchList(keyField);
  }

  public void setMatchMode(CompareMode mode) {
    this.matchMode = mode;
  }

  public void setSpecificField(FieldMatchList fieldMatch) {
    if (fieldMatch == null) {
      specificField = null;
    }
    else {
      specificField = new FieldMatchList(fieldMatch);
    }
  }

  public void setIgnoredField(FieldMatchList fieldMatch) {
    if (fieldMatch == null) {
      ignoredField = null;
    }
    else {
      ignoredField = new FieldMatchList(fieldMatch);
    }
  }

}
