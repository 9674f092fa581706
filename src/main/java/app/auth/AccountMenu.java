/*
 * Adds an Account cascade menu to the shell's menu bar, with items that drive the shared
 * AccessManagerAuthService and open the sign-in and connection settings dialogs. Which items are
 * enabled is not set at install time. A Show listener reads the session and the tree selection
 * each time the menu opens, so nothing needs to run when the sign-in state or the selection
 * changes.
 */
package app.auth;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.ConnectionNode;
import app.eldanex.gui.MainWindow;
import t3.utils.connman.Connection;

/**
 * The main window's Account menu: sign in to the Access Manager, sign out, and the SSL and SSH
 * settings of a shared connection selected in the connection tree.
 */
public final class AccountMenu {

    private AccountMenu() {
    }

    public static void install(Shell shell, TreeViewer tree) {
        // The existing bar is reused when there is one, so the Account cascade is added after the
        // menus already on it instead of replacing them.
        Menu bar = shell.getMenuBar();
        if (bar == null) {
            bar = new Menu(shell, SWT.BAR);
            shell.setMenuBar(bar);
        }
        MenuItem header = new MenuItem(bar, SWT.CASCADE);
        header.setText("&Account");
        Menu menu = new Menu(shell, SWT.DROP_DOWN);
        header.setMenu(menu);
        // The window is reloaded only when the dialog returns OK, which LoginDialog does only
        // after a successful sign-in; MainWindow may not exist yet.
        MenuItem signIn = item(menu, "Sign &In...", () -> {
            if (new LoginDialog(shell, AccessManagerAuthService.getInstance()).open() == Window.OK
                    && MainWindow.getInstance() != null) {
                MainWindow.getInstance().reload();
            }
        });
        MenuItem signOut = item(menu, "Sign &Out", AccessManagerAuthService.getInstance()::logUserOut);
        new MenuItem(menu, SWT.SEPARATOR);
        MenuItem settings = item(menu, "Shared Connection &Settings...",
                () -> new ConnectionSettingsDialog(shell, selectedShared(tree)).open());
        // Runs on every opening of the menu; for example, once signed in, Sign In is disabled and
        // Sign Out carries the session's display name.
        menu.addListener(SWT.Show, e -> {
            boolean signedIn = AuthSession.getInstance().isAuthenticated();
            signIn.setEnabled(!signedIn);
            signOut.setEnabled(signedIn);
            signOut.setText(signedIn ? "Sign &Out " + AuthSession.getInstance().getDisplayName() : "Sign &Out");
            settings.setEnabled(selectedShared(tree) != null);
        });
    }

    private static MenuItem item(Menu menu, String text, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }

    /** The selected connection if the Access Manager shares it, else null. */
    private static Connection selectedShared(TreeViewer tree) {
        Object selected = ((IStructuredSelection) tree.getSelection()).getFirstElement();
        // An empty selection gives a null first element, and the instanceof test then fails, so it
        // yields null like any non-connection node or an unshared connection with no project id.
        return selected instanceof ConnectionNode node && node.getConnection().getProjectId() != null
                ? node.getConnection() : null;
    }
}
