/*
 * Holds the source and target document trees of one comparison and prepares them for side-by-side
 * display. flagOneSided gives nodes that exist on only one side a linked counterpart in the other
 * tree. assignSides tags every node in each tree with its ComparisonSide as a filter. Both walk
 * their tree with an ArrayDeque instead of recursion.
 */
package app.docs.compare.ui;

import java.util.ArrayDeque;

import t3.utils.compare.ComparisonSide;
import app.utils.document.ArrayField;
import app.utils.document.ContainerNode;
import app.utils.document.DiffState;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;

public class DocumentSyncPair {
   private final DocumentRoot sourceRoot;
   private final DocumentRoot targetRoot;

   public DocumentSyncPair(DocumentRoot sourceRoot, DocumentRoot targetRoot) {
      this.sourceRoot = sourceRoot;
      this.targetRoot = targetRoot;
   }

   public DocumentRoot getSourceRoot() {
      return this.sourceRoot;
   }

   public DocumentRoot getTargetRoot() {
      return this.targetRoot;
   }

   public void flagOneSided() {
      this.flagOneSidedItems(this.sourceRoot, DiffState.SOURCE_ONLY_SOURCE_SIDE);
      this.flagOneSidedItems(this.targetRoot, DiffState.TARGET_ONLY_TARGET_SIDE);
   }

   // Adds a counterpart on the other side for every node in the given one-sided state
   private void flagOneSidedItems(DocumentRoot root, DiffState state) {
      // Only nodes whose parent already has a container sibling get a counterpart. The root itself
      // is never checked, since the walk starts from its children.
      ArrayDeque pending = new ArrayDeque();
      pending.addAll(root.getChildren());

      while(true) {
         while(true) {
            DocumentNode node;
            do {
               if (pending.isEmpty()) {
                  return;
               }

               // pop takes from the head while addAll appends to the tail, so nodes are visited
               // breadth-first. A parent is therefore handled before its children, which lets a
               // child find a counterpart just created for its parent.
               node = (DocumentNode)pending.pop();
               if (state.equals(node.getDiffState())) {
                  DocumentNode parentSibling = node.getParent().getSibling();
                  if (parentSibling instanceof ContainerNode) {
                     ContainerNode container = (ContainerNode)parentSibling;
                     DocumentNode counterpart = this.createCounterpart(node, container, node.getName(), node.getDiffState().getOtherSideType());
                     container.addChild(counterpart);
                     node.setSibling(counterpart);
                     counterpart.setSibling(node);
                  }
               }
            } while(!(node instanceof ContainerNode));

            // Children are queued whether or not the container itself was flagged.
            pending.addAll(((ContainerNode)node).getChildren());
         }
      }
   }

   /**
    * A container's counterpart is an empty ArrayField with the same name. A leaf's counterpart
    * copies the original's value type and value.
    */
   private DocumentNode createCounterpart(DocumentNode original, DocumentNode parent, String name, DiffState state) {
      DocumentNode counterpart;
      if (original instanceof ContainerNode) {
         counterpart = new ArrayField(parent, name);
      } else {
         counterpart = new DocumentNode(parent, name, original.getValueType(), original.getValue());
      }

      counterpart.setExpanded(true);
      counterpart.setDiffState(state);
      return counterpart;
   }

   public void assignSides() {
      this.assignSide(this.sourceRoot, ComparisonSide.SOURCE);
      this.assignSide(this.targetRoot, ComparisonSide.TARGET);
   }

   /**
    * Visits the root and every descendant once; visiting order does not matter because each node
    * only gets its filter set.
    */
   private void assignSide(DocumentRoot root, ComparisonSide side) {
      ArrayDeque pending = new ArrayDeque();
      pending.push(root);

      while(true) {
         while(!pending.isEmpty()) {
            DocumentNode node = (DocumentNode)pending.pop();
            node.setFilter(side);
            if (node instanceof ContainerNode) {
               pending.addAll(((ContainerNode)node).getChildren());
            }
         }

         return;
      }
   }
}
