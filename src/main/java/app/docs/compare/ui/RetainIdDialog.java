package app.docs.compare.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.compare.ComparisonSide;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Message dialog with a checkbox for keeping the original document _id. The choice is stored in
 * SyncPanel.retainIdPreference, so later dialogs start with it.
 */
public class RetainIdDialog extends MessageDialog {
  private Button                             retainIdButton;
  /**
   * Cancelling leaves retainId at the default read when the dialog was built.
   */
  private boolean                            retainId     = SyncPanel.retainIdPreference;
  private final ComparisonSide               side;

  public RetainIdDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
      String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
      int defaultIndex, ComparisonSide side) {
    // Always passes MessageDialog.NONE as the image type, whatever dialogImageType is given.
    super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, MessageDialog.NONE,
        dialogButtonLabels, defaultIndex);
    this.side = side;
  }

  /**
   * Stores the checkbox state, also as the default for the next dialog.
   */
  @Override
  protected void okPressed() {
    retainId = retainIdButton.getSelection();
    SyncPanel.retainIdPreference = retainId;
    super.okPressed();
  }

  @Override
  protected void buttonPressed(int buttonId) {
    // Button index 0 confirms and index 1 cancels. Other indices do nothing, so the confirm label
    // must come first in dialogButtonLabels.
    if (buttonId == 0) {
      okPressed();
    }
    else if (buttonId == 1) {
      cancelPressed();
    }
  }

  /**
   * Adds the checkbox for retaining the original document _id.
   */
  @Override
  protected Control createCustomArea(Composite parent) {
    Composite area = new Composite(parent, SWT.NONE);
    area.setLayoutData(GridDataBuilder.createDefault()
        .grab(true, false).build());
    area.setLayout(GridLayoutBuilder.create().columns(1).build());
    retainIdButton = new Button(area, SWT.CHECK);
    // The label names the target side only for ComparisonSide.TARGET. Every other side reads "source".
    retainIdButton.setText("Retain original "
        + ((side == ComparisonSide.TARGET) ? "target" : "source") + " document _id");
    retainIdButton.setLayoutData(GridDataBuilder.create().minimumSize(0, 15)
        .build());
    retainIdButton.setSelection(SyncPanel.retainIdPreference);
    return area;
  }

  public boolean isRetainId() {
    return retainId;
  }
}
