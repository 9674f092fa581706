/*
 * Tree view for one side of a comparison that replaces the base view's key, value and type column
 * label providers with match-aware ones. Each create method builds a fresh provider from the
 * owning ProjectionDocsView's key field, match mode, specific field and ignored field. It stores
 * that provider on the view so other code can reach it, and wraps it in a
 * DelegatingStyledCellLabelProvider.
 */
package app.docs.compare.ui;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.swt.widgets.Composite;

import t3.utils.NodeVisitor;
import app.utils.docsview.DocumentTreeView;
import app.utils.docsview.TreeViewHost;
import app.utils.docsview.ViewMode;

class CompareTreeView extends DocumentTreeView {
   /**
    * Key column provider. The visitor and flag are not used, and each call overwrites
    * docsView.matchLabelProvider with a new instance, so the view holds only the latest one.
    */
   protected DelegatingStyledCellLabelProvider createStyledLabelProvider(NodeVisitor visitor, boolean flag) {
      docsView.matchLabelProvider = new MatchLabelProvider(docsView.keyField, docsView.matchMode, docsView.specificField, docsView.ignoredField);
      return new DelegatingStyledCellLabelProvider(docsView.matchLabelProvider);
   }

   protected DelegatingStyledCellLabelProvider createTreeLabelProvider(NodeVisitor visitor, boolean flag) {
      docsView.compactLabelProvider = new CompactMatchLabelProvider(docsView.keyField, docsView.matchMode, docsView.specificField, docsView.ignoredField);
      return new DelegatingStyledCellLabelProvider(docsView.compactLabelProvider);
   }

   protected DelegatingStyledCellLabelProvider createMergedLabelProvider(NodeVisitor visitor) {
      docsView.styledLabelProvider = new StyledDocumentLabelProvider(visitor, docsView.keyField, docsView.matchMode, docsView.specificField, docsView.ignoredField);
      return new DelegatingStyledCellLabelProvider(docsView.styledLabelProvider);
   }

   /**
    * Type column, the only one of the three providers that receives the node visitor.
    */
   @Override
   protected CellLabelProvider createTypeLabelProvider(NodeVisitor visitor) {
      return this.createMergedLabelProvider(visitor);
   }

   @Override
   protected CellLabelProvider createValueLabelProvider(NodeVisitor visitor, boolean flag) {
      return this.createTreeLabelProvider(visitor, flag);
   }

   @Override
   protected CellLabelProvider createKeyLabelProvider(NodeVisitor visitor, boolean flag) {
      return this.createStyledLabelProvider(visitor, flag);
   }

   CompareTreeView(ProjectionDocsView docsView, Composite composite, ViewMode viewMode, TreeViewHost viewConfig, NodeVisitor visitor, boolean editable, boolean lightweightRows, boolean virtual) {
      // Assigned before super() so it is already set if the base constructor calls the create methods
      this.docsView = docsView;
      super(composite, viewMode, viewConfig, visitor, editable, lightweightRows, virtual);
   }

   /**
    * Supplies the field settings read by every provider and receives each provider as it is
    * created.
    */
   final ProjectionDocsView docsView;
}
