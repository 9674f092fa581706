/*
 * Captures a document's name, key, root, modified flag and the same child list object, plus its
 * creation time; isOlderThan(500) is true once 500 or more milliseconds have passed.
 */
package app.utils.document;

import java.util.Date;

public class SnapshotDocument extends DocumentRoot {

  private final Date created;

  public SnapshotDocument(DocumentRoot document) {
    super(document.getName(), document.getKey());
    this.root = document.root;
    this.value = document.value;
    this.modified = document.modified;

    this.created = new Date();
  }

  public Date getCreated() {
    return created;
  }

  public boolean isOlderThan(int millis) {
    Date d = getCreated();
    Date now = new Date();

    return (now.getTime() - d.getTime()) >= millis;
  }
}
