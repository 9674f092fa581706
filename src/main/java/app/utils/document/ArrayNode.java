/*
 * Keeps an ordered list of document nodes in the inherited value field and names each element
 * after its position, so name lookups such as getChild("2") act as index lookups. append links a
 * new element to this array as parent and container, gives it this array's root and the next index
 * as its name. Removals leave names as they were until reindex renumbers them.
 */
package app.utils.document;

import java.util.ArrayList;
import java.util.List;

public class ArrayNode extends ContainerNode {

  public ArrayNode(String key) {
    super(key, FieldType.ARRAY);
    value = new ArrayList();
  }

  /**
   * Fills the array with size placeholder ArrayField entries named "0" to size-1, so setAt can
   * later replace each slot by its index name.
   */
  public ArrayNode(String anchor, int size) {
    super(anchor, FieldType.ARRAY);
    value = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      ArrayField placeholder = new ArrayField("placeholder");
      placeholder.placeholder = true;
      append(placeholder);
    }
    reindex();
  }

  public void append(DocumentNode node) {
    ArrayList list = (ArrayList) value;
    node.parent = this;
    node.root = this.root;
    node.container = this;
    // The name is the index the node will occupy: with three elements already present, the new one
    // is named "3".
    node.name = String.valueOf(list.size());
    list.add(node);
  }

  public boolean replaceAt(DocumentNode oldNode, DocumentNode newNode) {
    ArrayList list = (ArrayList) value;
    int index;
    try {
      // The slot comes from the old node's name, not from its identity, so oldNode must still
      // carry its index name. A non-numeric name returns false and changes nothing.
      index = Integer.parseInt(oldNode.getName());
    } catch (NumberFormatException e) {
      return false;
    }
    // An index past the end makes ArrayList.set throw IndexOutOfBoundsException; the old node's
    // own links are left as they were.
    list.set(index, newNode);
    newNode.parent = this;
    newNode.root = this.root;
    newNode.container = this;
    newNode.name = String.valueOf(index);
    return true;
  }

  public boolean setAt(String name, DocumentNode node) {
    ArrayList list = (ArrayList) value;
    int index;
    try {
      index = Integer.parseInt(name);
    } catch (NumberFormatException e) {
      return false;
    }

    list.set(index, node);
    node.parent = this;
    node.root = this.root;
    node.container = this;
    node.name = String.valueOf(index);
    return true;
  }

  @Override
  public List<DocumentNode> getChildren() {
    return (List) value;
  }

  @Override
  public DocumentNode getChild(String name) {
    // Looks up by name rather than by position, so element "2" is found only while names still
    // match positions.
    List<DocumentNode> children = (List) value;
    for (DocumentNode n : children) {
      if (n.name.equals(name)) {
        return n;
      }
    }

    return null;
  }

  public List<DocumentNode> getElements() {
    return (List) value;
  }

  public DocumentNode getAt(int index) {
    ArrayList list = (ArrayList) value;
    if (index >= list.size()) {
      return null;
    }
    return (DocumentNode) list.get(index);
  }

  public DocumentNode getAtIndexName(String name) {
    int index;
    try {
      index = Integer.parseInt(name);
    } catch (NumberFormatException e) {
      return null;
    }

    return getAt(index);
  }

  public DocumentNode first() {
    ArrayList list = (ArrayList) value;
    return list.isEmpty() ? null : (DocumentNode) list.get(0);
  }

  public DocumentNode last() {
    ArrayList list = (ArrayList) value;
    return list.isEmpty() ? null : (DocumentNode) list.get(list.size() - 1);
  }

  /**
   * This and the other removals leave later elements with their old names; call reindex so names
   * match positions again.
   */
  public DocumentNode removeFirst() {
    ArrayList list = (ArrayList) value;
    return list.isEmpty() ? null : (DocumentNode) list.remove(0);
  }

  public DocumentNode removeLast() {
    ArrayList list = (ArrayList) value;
    return list.isEmpty() ? null : (DocumentNode) list.remove(list.size() - 1);
  }

  public DocumentNode removeAt(int index) {
    ArrayList list = (ArrayList) value;
    return (index < 0 || index >= list.size()) ? null : (DocumentNode) list.remove(index);
  }

  public void clear() {
    ((ArrayList) value).clear();
  }

  public int indexOf(DocumentNode doc) {
    ArrayList list = (ArrayList) value;
    int length = list.size();
    for (int i = 0; i < length; i++) {
      // Compares by reference, so an equal but distinct node is not found and -1 is returned.
      if (list.get(i) == doc) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public boolean isComplex() {
    ArrayList list = (ArrayList) value;
    return !(list.isEmpty());
  }

  @Override
  public int getSize() {
    ArrayList list = (ArrayList) value;
    return list.size();
  }

  /**
   * Renames every element to its position: after removing "0" from three elements, the remaining
   * "1" and "2" become "0" and "1".
   */
  public void reindex() {
    ArrayList<DocumentNode> list = (ArrayList<DocumentNode>) value;
    int length = list.size();
    for (int i = 0; i < length; i++) {
      list.get(i).setName(String.valueOf(i));
    }
  }

  /**
   * Adds the node as a new element at the end of the array.
   *
   * @param node DocumentNode to be added
   */
  @Override
  public void add(DocumentNode node) {
    append(node);
  }

  @Override
  public void replaceDiffState(DiffState state) {
    super.replaceDiffState(state);

    List<DocumentNode> nodes = (List<DocumentNode>) value;
    for (DocumentNode n : nodes) {
      n.replaceDiffState(state);
    }
  }

  @Override
  public String toString() {
    List<DocumentNode> list = (List) value;
    int i = 0;
    for (DocumentNode d : list) {
      // Counts null elements and elements that are not expanded: three elements with one expanded
      // give "[ 2 elements ]".
      if (d == null || !d.getExpanded()) {
        i++;
      }
    }
    return "[ " + i + " elements ]";
  }

  /**
   * Null elements are skipped. The result is true only when at least one non-null element exists
   * and every non-null element is an OBJECT, so an empty array gives false.
   */
  public boolean hasOnlyObjects() {
    boolean hasObjectsOnly = false;
    for (DocumentNode o : getElements()) {
      if (o == null) {
        continue;
      }

      if (o.getType() != FieldType.OBJECT) {
        return false;
      }
      hasObjectsOnly = true;
    }
    return hasObjectsOnly;
  }

  @Override
  public DocumentNode shallowCopy() {
    ArrayNode copy = new ArrayNode(name);
    copy.setType(getType());

    List<DocumentNode> children = getChildren();
    for (DocumentNode n : children) {
      // Child copies go through append, so they are renamed by position and parented to the copy.
      copy.append(n.shallowCopy());
    }

    // The copy points at the same parent, but it is not added to that parent's children.
    copy.parent = this.parent;

    return copy;
  }
}
