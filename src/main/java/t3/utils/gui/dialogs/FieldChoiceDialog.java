/*
 * Lists every node of a document, flattened, as checkable rows labelled by path, under a wrapping
 * label that subclasses fill through messageLabel. On OK the checked nodes' paths are copied out
 * before the dialog closes, so getSelection can be read after open returns.
 */
package t3.utils.gui.dialogs;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;

/**
 * Lets the user check some of the fields of a document; a message above the list says what for.
 */
public class FieldChoiceDialog extends TitledDialog {

    private final DocumentRoot data;
    protected Label messageLabel;
    private CheckboxTableViewer viewer;
    /**
     * Stays empty unless OK is pressed, so Cancel or closing the window gives an empty list.
     */
    private List<String> selection = List.of();

    public FieldChoiceDialog(Shell parentShell, DocumentRoot data) {
        super(parentShell);
        this.data = data;
    }

    public void setDialogTitle(String title) {
        setTitle(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        messageLabel = new Label(area, SWT.WRAP);
        viewer = CheckboxTableViewer.newCheckList(area, SWT.BORDER | SWT.V_SCROLL);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The table asks for 250 pixels of height, while FILL and grab let it grow with the
        // resizable dialog.
        layoutData.heightHint = 250;
        viewer.getTable().setLayoutData(layoutData);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(LabelProvider.createTextProvider(node -> ((DocumentNode) node).getPath()));
        // Each element of the input must be a DocumentNode, since the label provider and okPressed
        // cast to it.
        viewer.setInput(data.flattenAll(false));
        return area;
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed, which closes the dialog and disposes the table; paths come
        // in table order, as an unmodifiable list.
        selection = List.of(viewer.getCheckedElements()).stream().map(node -> ((DocumentNode) node).getPath()).toList();
        super.okPressed();
    }

    /** The paths of the checked fields, once OK is pressed. */
    public List<String> getSelection() {
        return selection;
    }
}
