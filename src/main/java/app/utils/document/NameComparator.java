/*
 * Orders document nodes by their name field using String.compareTo, which is case-sensitive.
 */
package app.utils.document;

import java.util.Comparator;

public class NameComparator implements Comparator<DocumentNode> {
  public NameComparator() {
  }

  @Override
  public int compare(DocumentNode o1, DocumentNode o2) {
    return o1.name.compareTo(o2.name);
  }
}
