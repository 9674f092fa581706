/*
 * A title-area dialog with user name and password fields, whose OK button signs in through the
 * given AuthService instead of closing at once. OK is disabled while the request runs. The result
 * is handled back through the shell: on success the dialog closes with OK, and on failure it shows
 * the cause's message and enables OK again.
 */
package app.auth;

import java.util.concurrent.CompletionException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.common.auth.LoginRequest;
import t3.utils.security.secret.SecureString;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;

/**
 * Asks for a user name and password and signs in through the service; a refusal is shown with
 * the service's message and the dialog stays open.
 */
final class LoginDialog extends TitleAreaDialog {

    /**
     * Any AuthService; AccountMenu passes the AccessManagerAuthService singleton.
     */
    private final AuthService service;
    private Text username;
    private Text password;

    LoginDialog(Shell parent, AuthService service) {
        super(parent);
        this.service = service;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Sign In");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle("Sign in to the Access Manager");
        setMessage("Sign in to see the connections shared with you.");
        Composite fields = new Composite(area, SWT.NONE);
        fields.setLayout(GridLayoutBuilder.createDefault().columns(2).build());
        fields.setLayoutData(GridDataBuilder.createFill().build());
        new Label(fields, SWT.NONE).setText("User name:");
        username = new Text(fields, SWT.BORDER);
        username.setLayoutData(GridDataBuilder.createBar().build());
        new Label(fields, SWT.NONE).setText("Password:");
        password = new Text(fields, SWT.BORDER | SWT.PASSWORD);
        password.setLayoutData(GridDataBuilder.createBar().build());
        return area;
    }

    @Override
    protected void okPressed() {
        // Disabled so a second click cannot start another sign-in while one is pending.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        // Clears the message left by an earlier failed attempt.
        setErrorMessage(null);
        service.loginAsync(new LoginRequest(username.getText(), new SecureString(password.getTextChars())))
                .whenComplete((token, error) -> LayoutHelper.runAsync(getShell(), () -> {
                    if (error == null) {
                        // Sets the OK return code and closes the dialog; AccountMenu reloads the
                        // main window only on that code.
                        super.okPressed();
                    } else {
                        // Failures of a supplyAsync stage arrive wrapped in a CompletionException;
                        // unwrapping shows the service's own text, such as the Access Manager's
                        // error_description, instead of the wrapper's.
                        Throwable cause = error instanceof CompletionException ? ((Throwable) error).getCause() : (Throwable) error;
                        setErrorMessage(cause.getMessage());
                        getButton(IDialogConstants.OK_ID).setEnabled(true);
                    }
                }));
    }
}
