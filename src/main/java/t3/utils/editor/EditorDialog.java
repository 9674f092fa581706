package t3.utils.editor;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.security.actions.ActionOptions;
import t3.utils.connman.Connection;
import t3.utils.editor.controls.CodeEditor;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;

/**
 * Edits a text, such as a document's JSON, and hands it to the save action by the action
 * button. Saving is offered while the access check and the permissions allow it; the dialog
 * stays open until its owner closes it or the user cancels.
 */
public class EditorDialog extends DialogLiveDataEditor {

    /** The setting that wraps long lines in the editor. */
    public static final String WRAP = "editor.wrap";

    private final Connection connection;
    private final AppSettings settings;
    private final IDialogSettings bounds;
    private final Consumer<String> save;
    private final Supplier<Boolean> access;
    private final Runnable onClose;
    private final EditorMode mode;
    private final int style;
    private String actionLabel = "Save";
    private ActionOptions context = new ActionOptions();
    private String text = "";
    private CodeEditor editor;

    public EditorDialog(Shell shell, Connection connection, AppSettings settings, IDialogSettings bounds, Consumer<String> save,
            Supplier<Boolean> access, Runnable onClose, EditorMode mode, int style, boolean modeless) {
        super(shell, modeless);
        this.connection = connection;
        this.settings = settings;
        this.bounds = bounds;
        this.save = save;
        this.access = access;
        this.onClose = onClose;
        this.mode = mode;
        this.style = style;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    /** The permissions that decide whether the action may save. */
    public void setContext(ActionOptions context) {
        this.context = context;
    }

    public void setInitialText(String text) {
        setText(text);
    }

    public void setText(String text) {
        this.text = text;
        if (editor != null && !editor.isDisposed()) {
            editor.setText(text);
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setToolTipText(connection.getDescriptor());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        boolean wrap = Boolean.parseBoolean(settings.getProperty(WRAP, "false"));
        editor = new CodeEditor(area, style | (wrap ? SWT.WRAP : SWT.NONE), mode, 0);
        editor.setLayoutData(GridDataBuilder.createFill().hint(600, 400).build());
        editor.setText(text);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        Button action = createButton(parent, IDialogConstants.OK_ID, actionLabel, true);
        action.setEnabled(access.get() && context.isAllowed());
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /** The action saves the text and leaves the dialog open. */
    @Override
    protected void okPressed() {
        text = editor.getText();
        save.accept(text);
    }

    public void focusEditor() {
        editor.setFocus();
    }

    @Override
    public boolean close() {
        boolean closed = super.close();
        if (closed) {
            onClose.run();
        }
        return closed;
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        return bounds;
    }
}
