/*
 * Supplies colours, text and icons for document tree nodes in a comparison view. Backgrounds
 * follow each node's diff state, or a themed grey for ignored fields and for nodes without a
 * state. Foregrounds highlight match-key paths and dim fields that the compare mode excludes. Text
 * shows each node's escaped name, or, for placeholder nodes, which side lacks a match. Placeholder
 * states also suppress the icon. Each setter wraps its list in a new FieldMatchList, and
 * setMatchMode may change the mode between repaints.
 */
package app.docs.compare.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import app.compare.CompareMode;
import app.compare.FieldMatchList;
import app.utils.document.DiffState;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.gui.theming.Theme;
import t3.utils.text.TextEscapers;

/**
 * Tree node label provider supporting tree nodes being color coded.
 */
public class MatchLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider  {
  
  protected FieldMatchList keyField;
  protected FieldMatchList specificField;
  /**
   * Used for the grey excluded background (matchesField) and, in IGNORE_FIELDS mode, for dimming
   * (matchesPath); IGNORE_FIELDS mode therefore needs a non-null list.
   */
  protected FieldMatchList ignoredField;
  protected Color          defaultColor;
  protected Color          matchTextColor;
  protected CompareMode    matchMode;

  public MatchLabelProvider(FieldMatchList keyField, CompareMode matchMode, FieldMatchList specificField, FieldMatchList ignoredField) {
    setKeyField(keyField);
    setSpecificField(specificField);
    setIgnoredField(ignoredField);
    this.matchMode   = matchMode;
    Display display  = Display.getDefault();
    defaultColor     = display.getSystemColor(SWT.COLOR_DARK_GRAY);
    // Key-field highlight from the theme, falling back to system red.
    matchTextColor   = Theme.getColor("dcs-match-field-text", display.getSystemColor(SWT.COLOR_RED));
  }

  @Override
  public Image getImage(Object element) {
    if(!(element instanceof DocumentNode)) {
      return super.getImage(element);
    }
    DocumentNode dn = (DocumentNode)element;
    // Nodes whose state is in ONE_SIDE_OTHER_SIDE_ONLY show no icon, leaving the placeholder row
    // blank beside its real counterpart.
    if(DiffState.ONE_SIDE_OTHER_SIDE_ONLY.contains(dn.getDiffState()))
      return null;
    return super.getImage(element);
  }

  @Override
  public Color getBackground(Object element) {
    Color bg = null;
    if(element instanceof DocumentNode) {
      DocumentNode dn = (DocumentNode) element;
      // A null ignoredField skips the ignored test, so only a missing diff state then triggers the
      // excluded background.
      if((ignoredField != null && ignoredField.matchesField(dn)) || (dn.getDiffState() == null)) {
        // Tries tertiary-background, then dcs-field-excluded-background, then system grey, each
        // lookup's second argument serving as the fallback.
        bg = Theme.getColor("tertiary-background",Theme.getColor("dcs-field-excluded-background",Display.getDefault().getSystemColor(SWT.COLOR_GRAY)));
      } else {
        bg = dn.getDiffState().getSyncColour();
      }
    }
    if(bg == null)
      return super.getBackground(element);
    return bg;
  }

  @Override
  public Color getForeground(Object o) {
    if(o instanceof DocumentNode) {
      Color fg = Theme.getColor("text",Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
      if(o instanceof DocumentRoot) {
        return fg;
      }
      DocumentNode dn = (DocumentNode)o;
      String path = dn.getPath();

      // Checked before the mode, so a key path is shown in matchTextColor even in IGNORE_FIELDS
      // mode when it is also on the ignored list.
      if(keyField.matchesPath(path)) {
        return matchTextColor;
      }

      if(matchMode == CompareMode.ALL_FIELDS) {
        return fg;
      } else if(matchMode == CompareMode.SPECIFIC_FIELDS) {
        // In SPECIFIC_FIELDS mode only listed paths keep the normal colour; this dereferences
        // specificField, so that mode relies on a non-null list.
        if(specificField.matchesPath(path)) {
          return fg;
        } else if(keyField.matchesPath(path)) {
          return fg;
        } else {
          return defaultColor;
        }
      } else if(matchMode == CompareMode.IGNORE_FIELDS) {
        if(ignoredField.matchesPath(path)) {
          return defaultColor;
        } else {
          return fg;
        }
      }
      return fg;
    }
    
    return super.getForeground(o);
  }

  
  @Override
  public StyledString getStyledText(Object o) {
    return new StyledString(formatText(o));
  }
  
  private String formatText(Object o) {
    if(o instanceof DocumentNode) {
      // The placeholder message depends on the missing side and on whether the node is a whole
      // document (DocumentRoot) or a field, e.g. a root in SOURCE_ONLY_TARGET_SIDE reads "No
      // target document matched".
      if(DiffState.SOURCE_ONLY_TARGET_SIDE.equals(((DocumentNode)o).getDiffState())) {
       return (o instanceof DocumentRoot) ? "No target document matched" : "No target field matched ";
      } else if(DiffState.TARGET_ONLY_SOURCE_SIDE.equals(((DocumentNode)o).getDiffState())) {
       return (o instanceof DocumentRoot) ? "No source document matched" : "No source field matched";
      } else if(DiffState.ONE_SIDE_OTHER_SIDE_ONLY.contains(((DocumentNode)o).getDiffState())) {
        return "";
      }
      // Ordinary nodes show their name passed through TextEscapers.LABEL.
      return TextEscapers.LABEL.escape(((DocumentNode)o).getName());
    }
    return super.getText(o);
  }

  public void setKeyField(FieldMatchList keyField) {
    this.keyField = new FieldMatchList(keyField);
  }
  public void setMatchMode(CompareMode matchMode) {
    this.matchMode = matchMode;
  }

  public void setSpecificField(FieldMatchList specificField) {
    if(specificField == null) {
      this.specificField = null;
      return;
    }
    this.specificField = new FieldMatchList(specificField);
  }

  public void setIgnoredField(FieldMatchList ignoredField) {
    if(ignoredField == null) {
      this.ignoredField = null;
      return;
    }
    this.ignoredField = new FieldMatchList(ignoredField);
  }

}
