package app.docs.compare.ui;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.swt.widgets.Composite;

import t3.utils.NodeVisitor;
import app.utils.docsview.DocumentTreeView;
import app.utils.docsview.TreeViewHost;
import app.utils.docsview.ViewMode;

/**
 * Document tree view that also stores each label provider it creates on the host. A later call
 * overwrites the earlier field.
 */
class LabelProviderFactory extends DocumentTreeView {
   /**
    * Builds a fresh provider from the host's current key, match mode, specific and ignored fields.
    * Later changes to those reach only providers made afterwards.
    */
   protected DelegatingStyledCellLabelProvider createStyledLabelProvider(NodeVisitor visitor, boolean flag) {
      host2.matchLabelProvider = new MatchLabelProvider(host2.keyField, host2.matchMode, host2.specificField, host2.ignoredField);
      return new DelegatingStyledCellLabelProvider(host2.matchLabelProvider);
   }

   protected DelegatingStyledCellLabelProvider createTreeLabelProvider(NodeVisitor visitor, boolean flag) {
      host2.compactLabelProvider = new CompactMatchLabelProvider(host2.keyField, host2.matchMode, host2.specificField, host2.ignoredField);
      return new DelegatingStyledCellLabelProvider(host2.compactLabelProvider);
   }

   protected DelegatingStyledCellLabelProvider createMergedLabelProvider(NodeVisitor visitor) {
      host2.styledLabelProvider = new StyledDocumentLabelProvider(visitor, host2.keyField, host2.matchMode, host2.specificField, host2.ignoredField);
      return new DelegatingStyledCellLabelProvider(host2.styledLabelProvider);
   }

   /**
    * The type column uses the merged styled provider, the value column the compact one, and the
    * key column the match provider.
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

   LabelProviderFactory(ProjectionDocsView host2, Composite composite, ViewMode viewMode, TreeViewHost viewConfig, NodeVisitor visitor, boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
      // Assigned before super() so it is already set if the base constructor calls the create methods
      this.host2 = host2;
      super(composite, viewMode, viewConfig, visitor, firstFlag, secondFlag, thirdFlag);
   }

   final ProjectionDocsView host2;
}
