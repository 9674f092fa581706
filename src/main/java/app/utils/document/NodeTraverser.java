/*
 * Lets Guava's TreeTraverser walk document trees, taking each node's children from its getChildren
 * list.
 */
package app.utils.document;

import com.google.common.collect.TreeTraverser;

class NodeTraverser extends TreeTraverser<DocumentNode> {

  final DocumentNode node;

  NodeTraverser(DocumentNode node) {
    super();
    this.node = node;
  }

  @Override
  public Iterable<DocumentNode> children(DocumentNode node) {
    return node.getChildren();
  }
}
