/*
 * Provides tree operations for nodes that hold children: depth-first walks that flatten or group
 * descendants, a recursive type search and a structural comparison. Each walk starts from this
 * node's direct children and pushes a visited node's children onto the front of a work list in
 * reverse, so nodes come out in pre-order. ArrayField and ArrayNode entries that are objects or
 * undefined values held directly by an array are not listed themselves, though their children
 * still are.
 */
package app.utils.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Document node that holds other nodes. Searches can be performed over its subtree.
 */
public abstract class ContainerNode extends DocumentNode {


  /**
   * @param name {@link String} name of the container
   * @param fieldType {@link FieldType} type of the container
   */
  public ContainerNode(String name, FieldType fieldType) {
    super(name, fieldType);
  }

  /**
   * @param parent   {@link DocumentNode} parent of the container
   * @param name {@link String} name of the container
   * @param fieldType {@link FieldType} type of the container
   */
  public ContainerNode(DocumentNode parent, String name, FieldType fieldType) {
    super(parent, name, fieldType);
  }

  public abstract void add(DocumentNode node);

  public void addChild(DocumentNode node) {
    add(node);
  }

  @Override
  public abstract DocumentNode getChild(String key);

  /**
   * Maps a dotted parent path, built by pathOf, to the ArrayField nodes found under that parent.
   * Only ArrayField nodes are listed and descended into; any other node is popped without being
   * listed or expanded.
   */
  public Map groupByParentKey(boolean leafElementsOnly) {

    Map<String, List<DocumentNode>> result = new HashMap();
    LinkedList<DocumentNode> process = new LinkedList<>();
    List<DocumentNode> children = getChildren();
    for (DocumentNode n : children) {
      process.addLast(n);
    }

    while (!process.isEmpty()) {

      DocumentNode current = process.pop();
      // computeIfAbsent runs before the type check, so the parent of a skipped node still appears
      // as a key, possibly with an empty list.
      List<DocumentNode> list = result.computeIfAbsent(pathOf(current.getParent()), k -> new ArrayList<>());

      if (current instanceof ArrayField) {
        List<DocumentNode> next = current.getChildren();

        // A field with children is listed only when leafElementsOnly is false; a childless field
        // counts as a leaf and is listed either way.
        if (!next.isEmpty()) {
          if (!leafElementsOnly && !isArrayElementObject(current)) {
            list.add(current);
          }
        } else {
          if (!isArrayElementObject(current)) {
            list.add(current);
          }
        }

        int length = next.size();
        // Pushing from the last child backwards onto the front keeps document order: children a, b
        // and c are popped as a, b, c before any sibling queued after them.
        for (int i = length - 1; i >= 0; i--) {
          process.addFirst(next.get(i));
        }
      }
    }

    return result;
  }

  /**
   * Returns every node reached by walking ArrayField and ArrayNode containers. Any other node
   * counts as a leaf: it is always added and never expanded. With leafElementsOnly true, non-empty
   * containers are dropped and only their contents appear.
   */
  public List flattenLeaves(boolean leafElementsOnly) {

    List result = new ArrayList();
    LinkedList<DocumentNode> process = new LinkedList<>();
    List<DocumentNode> children = getChildren();
    for (DocumentNode n : children) {
      process.addLast(n);
    }

    while (!process.isEmpty()) {

      DocumentNode current = process.pop();

      if (current instanceof ArrayField) {

        List<DocumentNode> next = current.getChildren();

        if (!next.isEmpty()) {
          if (!leafElementsOnly && !isArrayElementObject(current)) {
            result.add(current);
          }
        } else {
          if (!isArrayElementObject(current)) {
            result.add(current);
          }
        }

        int length = next.size();
        for (int i = length - 1; i >= 0; i--) {
          process.addFirst(next.get(i));
        }

      } else if (current instanceof ArrayNode) {

        List<DocumentNode> next = ((ArrayNode) current).getElements();

        if (!next.isEmpty()) {
          if (!leafElementsOnly && !isArrayElementObject(current)) {
            result.add(current);
          }
        } else {
          if (!isArrayElementObject(current)) {
            result.add(current);
          }
        }

        int length = next.size();
        for (int i = length - 1; i >= 0; i--) {
          process.addFirst(next.get(i));
        }
      } else {
        result.add(current);
      }
    }

    return result;
  }

  /**
   * Works like flattenLeaves, except that containers whose type is ARRAY, UNDEFINED or UNKNOWN are
   * listed but not descended into. An ArrayNode built by its constructors has type ARRAY, so its
   * elements are not visited unless setType changed it.
   */
  public List flattenAll(boolean leafElementsOnly) {

    List result = new ArrayList();
    LinkedList<DocumentNode> process = new LinkedList<>();
    List<DocumentNode> children = getChildren();
    for (DocumentNode n : children) {
      process.addLast(n);
    }

    while (!process.isEmpty()) {

      DocumentNode current = process.pop();

      if (current instanceof ArrayField) {
        List<DocumentNode> next = current.getChildren();

        if (!next.isEmpty()) {
          if (!leafElementsOnly && !isArrayElementObject(current)) {
            result.add(current);
          }
        } else {
          if (!isArrayElementObject(current)) {
            result.add(current);
          }
        }

        if (!FieldType.ARRAY.equals(current.getType()) &&
            !FieldType.UNDEFINED.equals(current.getType()) &&
            !FieldType.UNKNOWN.equals(current.getType())) {

          int length = next.size();
          for (int i = length - 1; i >= 0; i--) {
            process.addFirst(next.get(i));
          }
        }
      } else if (current instanceof ArrayNode) {

        List<DocumentNode> next = ((ArrayNode) current).getElements();

        if (!next.isEmpty()) {
          if (!leafElementsOnly && !isArrayElementObject(current)) {
            result.add(current);
          }
        } else {
          if (!isArrayElementObject(current)) {
            result.add(current);
          }
        }

        if (!FieldType.ARRAY.equals(current.getType()) &&
            !FieldType.UNDEFINED.equals(current.getType()) &&
            !FieldType.UNKNOWN.equals(current.getType())) {

          int length = next.size();
          for (int i = length - 1; i >= 0; i--) {
            process.addFirst(next.get(i));
          }
        }
      } else {
        result.add(current);
      }
    }

    return result;
  }

  /**
   * True for OBJECT or UNDEFINED nodes whose parent has type ARRAY, that is, such values held
   * directly by an array.
   */
  private boolean isArrayElementObject(DocumentNode current) {
    FieldType currentType = current.getType();
    return (currentType == FieldType.OBJECT || currentType == FieldType.UNDEFINED) && current.getParent() != null && current.getParent().getType() == FieldType.ARRAY;
  }

  /**
   * Joins the names of the node's path nodes with dots, skipping the parentless root and objects
   * directly inside arrays: path nodes root, items (ARRAY), 0 (OBJECT), price give "items.price".
   */
  private String pathOf(DocumentNode field) {
    String path = "";

    List<DocumentNode> pathNodes = field.getPathNodes();
    for (DocumentNode pathNode : pathNodes) {
      FieldType pathNodeType = pathNode.getType();
      if (pathNode.getParent() == null) {
        // Skip root node
        continue;
      }
      FieldType parentNodeType = pathNode.getParent().getType();

      if (pathNodeType == FieldType.OBJECT && parentNodeType == FieldType.ARRAY) {
        continue;
      }

      path += pathNode.getName() + ".";
    }
    // Strip trailing "."
    if (!path.isEmpty()) {
      // Drops the single trailing dot the loop leaves; an empty path stays empty.
      path = path.substring(0, path.length() - 1);
    }

    return path;
  }

  /**
   * Gathers all nodes of the given type in this node tree.
   * @param type a {@link FieldType} in this node tree
   * @return a list of the nodes of that type
   */
  public List findByType(FieldType type) {

    // Direct matches come first, followed by each container child's matches in child order; this
    // node itself is not included.
    List result = getChildren().stream()
      .filter(r -> r.getType() == type)
      .collect(Collectors.toList());

    List containers = getChildren().stream()
      .filter(r -> r instanceof ContainerNode)
      .collect(Collectors.toList());

    for (DocumentNode d : (List<DocumentNode>) containers) {
      List containerResult = ((ContainerNode) d).findByType(type);
      result.addAll(containerResult);
    }

    return result;
  }

  /**
   * Checks that both containers hold children with the same names and equal values.
   *
   * @return true if the structures are equal
   */

  public boolean sameStructure(ContainerNode comparable) {

    if (comparable == null) {
      return false;
    }

    Collection<DocumentNode> a = this.getChildren();
    Collection<DocumentNode> b = comparable.getChildren();
    // Different child counts fail at once. After that, every child here must find a same-named
    // child in comparable.
    if (a.size() != b.size()) {
      return false;
    }

    for (DocumentNode field : a) {
      // Children are paired by name through getChild, not by their position in the list.
      DocumentNode other = comparable.getChild(field.getName());

      if (other != null) {

        // A container must match a container and is compared recursively; any other node is
        // compared with valueEquals.
        if (field instanceof ContainerNode) {
          if (!(other instanceof ContainerNode)) {
            return false;
          }

          if (!((ContainerNode) field).sameStructure((ContainerNode) other)) {
            return false;
          }

        } else if (!field.valueEquals(other)) {
          return false;
        }

      } else {
        return false;
      }
    }

    return true;
  }
}
