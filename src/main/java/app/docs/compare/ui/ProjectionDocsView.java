/*
 * Document view that holds the comparison settings (key, specific and ignored field lists and the
 * compare mode) and pushes each change to whichever of its three label providers is non-null. Each
 * list setter stores a new FieldMatchList built from its argument but forwards the argument itself
 * to the providers. setProjection keeps the raw projection text and derives idExcluded, which
 * isIdExcluded reports. Tree views are built as CompareTreeView instances.
 */
package app.docs.compare.ui;

import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.compare.CompareMode;
import app.compare.FieldMatchList;
import t3.utils.NodeVisitor;
import app.utils.docsview.DocumentsViewListener;
import app.utils.docsview.DocumentTreeView;
import app.utils.docsview.DocumentViewBase;
import app.utils.docsview.ViewMode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.bson.ShellJsonParser;
import t3.utils.parsing.JsonParseException;

public class ProjectionDocsView extends DocumentViewBase {
  /**
   * All three providers start null and nothing in this class assigns them. Until they are set, the
   * setters only update the fields here.
   */
  protected MatchLabelProvider        matchLabelProvider   = null;
  protected CompactMatchLabelProvider compactLabelProvider = null;
  protected StyledDocumentLabelProvider styledLabelProvider = null;
  protected FieldMatchList keyField = null;
  protected FieldMatchList specificField = null;
  protected FieldMatchList ignoredField = null;
  /**
   * Defaults: all fields compared, an empty projection, and _id not excluded.
   */
  protected CompareMode matchMode = CompareMode.ALL_FIELDS;
  protected String projection = "{}";
  protected boolean idExcluded = false;

  public ProjectionDocsView(Composite parent, ViewMode viewMode, DocumentsViewListener listener,
      NodeVisitor visitor) {
    super(parent, viewMode, listener, visitor);
  }
  
  /**
   * Also assigns the inherited treeView field, so it holds the same instance that is returned. The
   * three flags are passed through unchanged.
   */
  @Override
  protected DocumentTreeView createTreeView(Composite parent,
      boolean editable, boolean lightweightRows, boolean virtual) {
    // The tree view is built by CompareTreeView with this view's session, host and label
    // source.
    treeView = new CompareTreeView(this, parent, session, this.host, labelSource,
        editable, lightweightRows, virtual);
    return treeView;
  }  
  

  public void setKeyField(FieldMatchList keyField) {
    // The view keeps a new FieldMatchList, while each non-null provider receives the caller's
    // list.
    this.keyField = new FieldMatchList(keyField);
    if (this.matchLabelProvider != null) {
      matchLabelProvider.setKeyField(keyField);
    }
    if (this.compactLabelProvider != null) {
      compactLabelProvider.setKeyField(keyField);
    }
    if (this.styledLabelProvider != null) {
      styledLabelProvider.setKeyField(keyField);
    }
  }

  public void setSpecificField(FieldMatchList specificField) {
    this.specificField = new FieldMatchList(specificField);
    if (this.matchLabelProvider != null) {
      matchLabelProvider.setSpecificField(specificField);
    }
    if (this.compactLabelProvider != null) {
      compactLabelProvider.setSpecificField(specificField);
    }
    if (this.styledLabelProvider != null) {
      styledLabelProvider.setSpecificField(specificField);
    }
  }
  
  public void setIgnoredField(FieldMatchList ignoredField) {
    this.ignoredField = new FieldMatchList(ignoredField);
    if (this.matchLabelProvider != null) {
      matchLabelProvider.setIgnoredField(ignoredField);
    }
    if (this.compactLabelProvider != null) {
      compactLabelProvider.setIgnoredField(ignoredField);
    }
    if (this.styledLabelProvider != null) {
      styledLabelProvider.setIgnoredField(ignoredField);
    }
  }

  /**
   * Unlike the list setters, the mode is stored and forwarded as given.
   */
  public void setMatchMode(CompareMode matchMode) {
    this.matchMode = matchMode;
    if (this.matchLabelProvider != null) {
      matchLabelProvider.setMatchMode(matchMode);
    }
    if (this.compactLabelProvider != null) {
      compactLabelProvider.setMatchMode(matchMode);
    }
    if (this.styledLabelProvider != null) {
      styledLabelProvider.setMatchMode(matchMode);
    }
  }
  
  /**
   * The projection text is stored even if it fails to parse. idExcluded is reset first, so a parse
   * failure or a projection without _id leaves it false.
   */
  public void setProjection(String projStr) {
    this.projection = projStr;
    this.idExcluded = false;
    final ShellJsonParser parser = new ShellJsonParser();
    try {
      DocumentRoot root = parser.parseDocumentSimple(projStr, false);
      // Only a top-level _id is examined. "{_id: 0, name: 1}" yields true, while "{name: 1}" has
      // no _id child and stays false.
      DocumentNode node = root.getChild("_id");
      if (node != null) {
        final Object value = node.getValue();
        // Only an Integer 0 or a Double 0.0 counts. Any other _id value, such as 1 or true, leaves
        // idExcluded false.
        idExcluded = value.equals(0) || value.equals(0.0);
      }
    }
    catch (JsonParseException pe) {
      // The error is logged and not rethrown, so the only outward sign of failure is idExcluded
      // staying false.
      Logger.warn(pe, "Failed to set projection from text: "+projStr);
    }
  }
  
  public boolean isIdExcluded() {
    return idExcluded;
  }
  
}
