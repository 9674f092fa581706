package app.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single field so that it can be passed where a list of fields is expected.
 */
public class NodeHolder {

  private ArrayField document;

  public NodeHolder(ArrayField document) {
    this.document = document;
  }

  public ArrayField getDocument() {
    return document;
  }

  public void setDocument(ArrayField document) {
    this.document = document;
  }

  /**
   * @return a list holding only the wrapped field
   */
  public List toList() {
    // Builds a new list on each call. Adding to it leaves the holder unchanged, and a null
    // document gives [null].
    List result = new ArrayList();
    result.add(document);
    return result;
  }
}
