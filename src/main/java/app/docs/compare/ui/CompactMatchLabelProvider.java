/*
 * Supplies colours and text for document tree nodes in a comparison view. The background comes
 * from each node's diff state, or a themed grey for ignored fields and for nodes without a state.
 * The foreground highlights match-key paths and dims fields that the current compare mode leaves
 * out. Nodes that only stand in for an item present on the other side get empty text. Each setter
 * wraps the given list in a new FieldMatchList, and setMatchMode can change the mode after
 * construction so that the next repaint recolours.
 */
package app.docs.compare.ui;

import java.util.EnumSet;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import app.compare.CompareMode;
import app.compare.FieldMatchList;
import app.utils.document.DiffState;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.gui.theming.Theme;

/**
 * Tree node label provider supporting tree nodes being color coded.
 */
public class CompactMatchLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider  {
  
  /**
   * Paths shown in matchTextColor; getForeground tests this list before the compare mode, so a key
   * path is highlighted in every mode.
   */
  protected FieldMatchList keyField;
  /**
   * Read only in SPECIFIC_FIELDS mode: paths it matches keep the normal text colour and all others
   * are dimmed, so that mode needs a non-null list.
   */
  protected FieldMatchList specificField;
  /**
   * Drives both the excluded background (through matchesField on the node) and, in IGNORE_FIELDS
   * mode, the dimmed foreground (through matchesPath).
   */
  protected FieldMatchList ignoredField;
  protected Color          defaultColor;
  protected Color          matchTextColor;
  /**
   * Selects the branch in getForeground; a null mode or any mode other than the three tested falls
   * through to the plain text colour.
   */
  protected CompareMode    matchMode;


  public CompactMatchLabelProvider(FieldMatchList keyField, CompareMode matchMode, FieldMatchList specificField, FieldMatchList ignoredField) {
    setKeyField(keyField);
    setSpecificField(specificField);
    setIgnoredField(ignoredField);
    this.matchMode   = matchMode;
    Display display  = Display.getDefault();
    defaultColor     = display.getSystemColor(SWT.COLOR_DARK_GRAY);
    // Theme colour for key fields, with system blue as the fallback argument.
    matchTextColor   = Theme.getColor("dcs-match-field-text", display.getSystemColor(SWT.COLOR_BLUE));
  }



  @Override
  public Color getBackground(Object element) {
    Color bg = null;
    if(element instanceof DocumentNode) {
      DocumentNode dn = (DocumentNode) element;
      // Ignored fields and nodes with no diff state both get the excluded background; when
      // ignoredField is null, only the missing-state test applies.
      if((ignoredField != null && ignoredField.matchesField(dn)) || (dn.getDiffState() == null)) {
        // Nested lookups, each with its fallback as the second argument: tertiary-background
        // first, then dcs-field-excluded-background, then system grey.
        bg = Theme.getColor("tertiary-background",Theme.getColor("dcs-field-excluded-background",Display.getCurrent().getSystemColor(SWT.COLOR_GRAY)));
      } else {
        // The diff state supplies its own sync colour; a null colour leads to the column default
        // below.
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
      Color fg = Theme.getColor("text", Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
      // The document root always uses the plain text colour and is never highlighted or dimmed.
      if(o instanceof DocumentRoot) {
        return fg;
      }
      DocumentNode dn = (DocumentNode)o;
      String path = dn.getPath();

      if(keyField.matchesPath(path)) {
        return matchTextColor;
      }

      if(matchMode == CompareMode.ALL_FIELDS) {
        return fg;
      } else if(matchMode == CompareMode.SPECIFIC_FIELDS) {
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
      // A new EnumSet is built on each call; the two placeholder states give an empty label, and
      // every other node uses the inherited ColumnLabelProvider text.
      if(EnumSet.of(DiffState.SOURCE_ONLY_TARGET_SIDE, DiffState.TARGET_ONLY_SOURCE_SIDE).contains(((DocumentNode)o).getDiffState())) {
        return "";
      }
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
