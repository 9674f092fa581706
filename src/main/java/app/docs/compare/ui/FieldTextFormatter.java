/*
 * Returns the supplied NodeVisitor's describe text for a DocumentNode. It returns an empty string
 * for non-node objects and for nodes in the SOURCE_ONLY_TARGET_SIDE or TARGET_ONLY_SOURCE_SIDE
 * states.
 */
package app.docs.compare.ui;

import java.util.EnumSet;

import t3.utils.NodeVisitor;
import app.utils.document.DiffState;
import app.utils.document.DocumentNode;

public class FieldTextFormatter {

  public static String format(Object o, NodeVisitor action) {
    if(o instanceof DocumentNode) {
      DocumentNode       n = (DocumentNode)o;
      EnumSet<DiffState> e = EnumSet.of(DiffState.SOURCE_ONLY_TARGET_SIDE, DiffState.TARGET_ONLY_SOURCE_SIDE);
      if(!e.contains(n.getDiffState())) {
          return action.describe(n);

      }
     }
    return "";
  }
}
