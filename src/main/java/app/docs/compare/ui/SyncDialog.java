/*
 * Choice dialog shown before a synchronisation from one side to the other. It shows a preselected
 * check box only for each kind of change with a positive count: copy differing, copy unmatched and
 * remove unmatched documents. A retain-_id box is added when a copy option exists. okPressed
 * copies the box states into plain fields before closing, and the getters read those fields
 * afterwards.
 */
package app.docs.compare.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.IdValidator;
import t3.utils.compare.ComparisonSide;
import t3.utils.gui.dialogs.TitledDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class SyncDialog extends TitledDialog {
   /**
    * Direction of the synchronisation. It only changes the wording of labels, not which boxes
    * appear.
    */
   private final ComparisonSide side;
   private final int differingCount;
   private final int unmatchedCount;
   private final int removableCount;
   /**
    * Each result stays false unless its box was shown and checked when OK was pressed.
    */
   private boolean copyDiffering = false;
   private boolean copyUnmatched = false;
   private boolean removeUnmatched = false;
   private Button copyDifferingButton = null;
   private Button copyUnmatchedButton = null;
   private Button removeUnmatchedButton = null;
   private Button retainIdButton = null;
   /**
    * Snapshot of the shared preference taken when the dialog is built. It is returned unchanged if
    * no retain-_id box is shown.
    */
   private boolean retainId = SyncPanel.retainIdPreference;

   public SyncDialog(Shell shell, ComparisonSide side, int differingCount, int unmatchedCount, int removableCount) {
      super(shell);
      this.side = side;
      this.differingCount = differingCount;
      this.unmatchedCount = unmatchedCount;
      this.removableCount = removableCount;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      // The ampersand makes S the mnemonic, and true makes this the default button.
      this.createButton(parent, IDialogConstants.OK_ID, "&Synchronize", true);
      this.createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite area = (Composite)super.createDialogArea(parent);
      area.setLayout(GridLayoutBuilder.create().columns(1).margins(5, 10).build());
      area.setLayoutData(GridDataBuilder.create().grab(true, true).hint(450, SWT.DEFAULT).build());
      Label label = new Label(area, SWT.NONE);
      label.setLayoutData(GridDataBuilder.create().span(2, 1).build());
      label.setText("Synchronize from " + (this.side == ComparisonSide.SOURCE ? "source to target:" : "target to source:"));
      // Only the two copy options set this, so a dialog that offers just removal has no retain-_id
      // box.
      boolean hasCopyOption = false;
      if (this.differingCount > 0) {
         this.copyDifferingButton = new Button(area, SWT.CHECK);
         this.copyDifferingButton.setLayoutData(GridDataBuilder.createDefault().indent(4, 4).grab(true, false).build());
         this.copyDifferingButton.setSelection(true);
         this.copyDifferingButton.setText("Copy " + IdValidator.countPhrase(this.differingCount, "differing document"));
         hasCopyOption = true;
      }

      if (this.unmatchedCount > 0) {
         this.copyUnmatchedButton = new Button(area, SWT.CHECK);
         this.copyUnmatchedButton.setLayoutData(GridDataBuilder.createDefault().indent(4, 4).grab(true, false).build());
         this.copyUnmatchedButton.setSelection(true);
         this.copyUnmatchedButton.setText("Copy " + IdValidator.countPhrase(this.unmatchedCount, "document") + (this.side == ComparisonSide.SOURCE ? " with no target match" : " with no source match"));
         hasCopyOption = true;
      }

      if (this.removableCount > 0) {
         this.removeUnmatchedButton = new Button(area, SWT.CHECK);
         this.removeUnmatchedButton.setLayoutData(GridDataBuilder.createDefault().indent(4, 4).grab(true, false).build());
         this.removeUnmatchedButton.setSelection(true);
         // Removal wording names the opposite side from the copy wording: for SOURCE, the copy
         // text says no target match and the removal text says no source match.
         this.removeUnmatchedButton.setText("Remove " + IdValidator.countPhrase(this.removableCount, "document") + (this.side == ComparisonSide.SOURCE ? " with no source match" : " with no target match"));
      }

      if (hasCopyOption) {
         this.retainIdButton = new Button(area, SWT.CHECK);
         // The box names the receiving side: target when syncing from source, source otherwise.
         this.retainIdButton.setText("Retain original " + (this.side == ComparisonSide.SOURCE ? "target" : "source") + " document _id");
         this.retainIdButton.setLayoutData(GridDataBuilder.create().indent(0, 15).build());
         this.retainIdButton.setSelection(SyncPanel.retainIdPreference);
      }

      area.getShell().setText("Synchronize Documents");
      area.pack();
      return area;
   }

   @Override
   protected void okPressed() {
      // Selections are read before super.okPressed, which closes the dialog and disposes its
      // buttons.
      if (this.copyDifferingButton != null) {
         this.copyDiffering = this.copyDifferingButton.getSelection();
      }

      if (this.copyUnmatchedButton != null) {
         this.copyUnmatched = this.copyUnmatchedButton.getSelection();
      }

      if (this.removeUnmatchedButton != null) {
         this.removeUnmatched = this.removeUnmatchedButton.getSelection();
      }

      if (this.retainIdButton != null) {
         this.retainId = this.retainIdButton.getSelection();
         // The choice is written back to the static SyncPanel.retainIdPreference, so later dialogs
         // start from it.
         SyncPanel.retainIdPreference = this.retainId;
      }

      super.okPressed();
   }

   public boolean getCopyDiffering() {
      return this.copyDiffering;
   }

   /**
    * Returns the unmatched-copy choice for whichever side the dialog was opened with, not only the
    * source side.
    */
   public boolean getCopySourceOnly() {
      return this.copyUnmatched;
   }

   /**
    * Likewise returns the removal choice, whatever the side.
    */
   public boolean getRemoveTargetOnly() {
      return this.removeUnmatched;
   }

   public boolean getRetainId() {
      return this.retainId;
   }
}
