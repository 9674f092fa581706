package app.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * Document that wraps a single array node and takes over all of its descendants as their root.
 */
public class SingleElementArray extends DocumentRoot {

  public SingleElementArray(ArrayNode element) {
    super();

    this.type = FieldType.ARRAY_DOCUMENT;

    // super.addField is needed because this class's addField ignores every node. It also sets the
    // modified flag.
    super.addField(element);
    adoptDescendants(element);
  }

  @Override
  public void addField(DocumentNode DocumentNode) {
    // do nothing accepting other children than main element so the SingleElementArray should consist of single element only
  }

  @Override
  public boolean replaceField(DocumentNode oldNode, DocumentNode newNode) {
    // do nothing accepting other children than main element so the SingleElementArray should consist of single element only
    return false;
  }

  @Override
  public boolean removeField(DocumentNode DocumentNode) {
    // do nothing accepting other children than main element so the SingleElementArray should consist of single element only
    return false;
  }

  @Override
  public boolean removeFieldByName(String name) {
    // do nothing accepting other children than main element so the SingleElementArray should consist of single element only
    return false;
  }

  /**
   * Index 0 always holds the wrapped element, since no other node can be added.
   */
  public ArrayNode getElement() {
    return (ArrayNode) ((ArrayList) this.value).get(0);
  }

  @Override
  public DocumentNode toValue() {
    return getElement();
  }

  /**
   * Walks every descendant of element breadth-first and sets its root to this document. Nodes that
   * are neither ArrayNode nor ArrayField are treated as leaves and not descended into.
   */
  private void adoptDescendants(ArrayNode element) {
    List todo = new ArrayList();
    for (DocumentNode n : element.getElements()) {
      todo.add(n);
    }

    while (!todo.isEmpty()) {
      DocumentNode node = (DocumentNode) todo.remove(0);

      node.root = this;
      if (node instanceof ArrayNode) {
        for (DocumentNode n : ((ArrayNode) node).getElements()) {
          todo.add(n);
        }
      } else if (node instanceof ArrayField) {
        for (DocumentNode n : ((ArrayField) node).getChildren()) {
          todo.add(n);
        }
      }
    }
  }
}
