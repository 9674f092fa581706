/*
 * Shows an SSL tab and an SSH tab filled from the connection's current values, plus a list of
 * saved SSH credentials that can fill the SSH tab or be saved from it. On OK, each tab's override
 * check box chooses the path. When it is checked, the tab's values are saved through
 * SslSettingsManager or SshSettingsManager. When it is unchecked, the values parsed from the
 * connection's URI are restored if an override existed, and then the override is cleared. Both
 * managers then apply to the connection before the dialog closes.
 */
package app.auth;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.credential.CredentialSettings;
import t3.eldanex.gui.credential.SshConfigCredential;
import t3.eldanex.gui.credential.SshCredential;
import t3.eldanex.gui.credential.SshCredentials;
import t3.utils.cert.CertUsage;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionUriParser;
import t3.utils.connman.CredentialStore;
import t3.utils.connman.mongodb.TlsVersion;
import t3.utils.connman.model.ServerAddress;
import t3.utils.connman.ssl.SslProfile;
import t3.utils.security.secret.SecureString;
import t3.utils.ssh.SshCredentialContainer;
import t3.utils.ssh.SshProfile;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The SSL and SSH settings of a connection that the Access Manager shares. Each tab either saves
 * its values as this computer's override of the Access Manager's settings or clears the
 * override; the connection then takes them at once.
 */
final class ConnectionSettingsDialog extends Dialog {

    /**
     * Changed in place by okPressed and restoreSharedSsl, so the caller's connection object sees
     * the result.
     */
    private final Connection connection;
    /**
     * Kept in the same order as the credentials combo's items, because both are set from one list
     * in loadCredentials; Fill In looks up an entry by the combo's index.
     */
    private List<SshCredential> savedCredentials;
    private Button sslOverride, useSsl, useClientCertPassword, allowInvalidHostnames;
    private Combo certUsage, tlsVersion;
    private Text rootCaPath, clientCertPath, clientCertPassword, sniHost;
    private Button sshOverride, useSsh, usePrivateKeyPassword;
    private Text host, username, sshPassword, privateKeyPath, privateKeyPassword;
    private Spinner port;
    private Combo authMode, credentials;

    ConnectionSettingsDialog(Shell parent, Connection connection) {
        super(parent);
        this.connection = connection;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Settings of " + connection.getDisplayName());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        TabFolder tabs = new TabFolder(area, SWT.NONE);
        tabs.setLayoutData(GridDataBuilder.createFill().build());

        Composite ssl = tab(tabs, "SSL");
        sslOverride = check(ssl, "Use these SSL settings instead of the Access Manager's",
                SslSettingsManager.INSTANCE.hasOverride(connection.getId()));
        useSsl = check(ssl, "Use SSL", connection.isUseSsl());
        certUsage = combo(ssl, "Server certificate:", Arrays.stream(CertUsage.values()).map(CertUsage::getLabel).toList(),
                connection.getCertUsage() == null ? 0 : connection.getCertUsage().ordinal());
        rootCaPath = text(ssl, "Root CA file:", connection.getRootCaPath(), SWT.NONE);
        clientCertPath = text(ssl, "Client certificate file:", connection.getClientCertPath(), SWT.NONE);
        useClientCertPassword = check(ssl, "The client certificate has a password", connection.isUseClientCertPassword());
        clientCertPassword = text(ssl, "Password:", new String(connection.getClientCertPassword().getChars()), SWT.PASSWORD);
        allowInvalidHostnames = check(ssl, "Allow invalid host names", connection.isAllowInvalidHostnames());
        sniHost = text(ssl, "SNI host:", connection.getSniHost(), SWT.NONE);
        TlsVersion tls = TlsVersion.fromProtocol(connection.getTlsVersion());
        // Index 0 means no fixed version, and the other entries are offset by one: okPressed turns
        // index 2 into TlsVersion.values()[1], so the labels must follow TlsVersion's declared
        // order.
        tlsVersion = combo(ssl, "TLS version:", List.of("Default", "TLSv1.2", "TLSv1.3"), tls == null ? 0 : tls.ordinal() + 1);

        Composite ssh = tab(tabs, "SSH");
        sshOverride = check(ssh, "Use these SSH settings instead of the Access Manager's",
                SshSettingsManager.INSTANCE.hasOverride(connection.getId()));
        useSsh = check(ssh, "Connect through an SSH tunnel", connection.getSshProfile().isUseSsh());
        // The SSH fields are created empty and filled from the connection's profile by the fill
        // call below.
        host = text(ssh, "SSH host:", "", SWT.NONE);
        new Label(ssh, SWT.NONE).setText("SSH port:");
        port = new Spinner(ssh, SWT.BORDER);
        // The arguments are selection 22, minimum 0, maximum 65535, no digits, step 1 and page
        // 100; fill replaces the 22 with the profile's port.
        port.setValues(22, 0, 65535, 0, 1, 100);
        // fill selects by AUTH_MODE ordinal and sshProfile reads AUTH_MODE.values()[index], so
        // these two labels must stay in AUTH_MODE's order.
        authMode = combo(ssh, "Authentication:", List.of("Password", "Private key"), 0);
        username = text(ssh, "User name:", "", SWT.NONE);
        sshPassword = text(ssh, "Password:", "", SWT.PASSWORD);
        privateKeyPath = text(ssh, "Private key file:", "", SWT.NONE);
        usePrivateKeyPassword = check(ssh, "The private key has a passphrase", false);
        privateKeyPassword = text(ssh, "Passphrase:", "", SWT.PASSWORD);
        fill(new SshConfigCredential(connection.getSshProfile()));

        new Label(ssh, SWT.NONE).setText("Saved credential:");
        Composite row = new Composite(ssh, SWT.NONE);
        row.setLayout(GridLayoutBuilder.fillDefaults().columns(3).build());
        row.setLayoutData(GridDataBuilder.createBar().build());
        credentials = new Combo(row, SWT.READ_ONLY);
        credentials.setLayoutData(GridDataBuilder.createBar().build());
        // The combo must exist before loadCredentials fills it.
        loadCredentials();
        button(row, "Fill In", () -> {
            // With no credential selected, Fill In does nothing.
            if (credentials.getSelectionIndex() >= 0) {
                // The credential is applied to a profile built from the tab's current values; the
                // tab is then refilled from the result, and useSsh is set separately because fill
                // does not touch it.
                SshProfile profile = SshCredential.applyTo(sshProfile(), savedCredentials.get(credentials.getSelectionIndex()));
                fill(new SshConfigCredential(profile));
                useSsh.setSelection(profile.isUseSsh());
            }
        });
        button(row, "Save As...", () -> {
            InputDialog name = new InputDialog(getShell(), "Save SSH Credential", "Name:", "", null);
            // A cancelled dialog or a blank name saves nothing, and the saved name is trimmed.
            if (name.open() == Window.OK && !name.getValue().isBlank()) {
                SshCredentials.put(SshCredential.fromConnection(sshProfile(), name.getValue().trim()));
                // Reloading shows the new entry and keeps savedCredentials aligned with the
                // combo's items.
                loadCredentials();
            }
        });
        return area;
    }

    @Override
    protected void okPressed() {
        UUID id = connection.getId();
        // The Access Manager's own values come from the first connection parsed from the URI, and
        // they are read before anything below changes the connection.
        Connection shared = ConnectionUriParser.parse(connection.getUri()).getFirst();
        if (sslOverride.getSelection()) {
            TlsVersion tls = tlsVersion.getSelectionIndex() == 0 ? null : TlsVersion.values()[tlsVersion.getSelectionIndex() - 1];
            SslSettingsManager.INSTANCE.save(id, new SslProfile(useSsl.getSelection(),
                    CertUsage.values()[certUsage.getSelectionIndex()], rootCaPath.getText(), clientCertPath.getText(),
                    useClientCertPassword.getSelection(), allowInvalidHostnames.getSelection(), sniHost.getText(), tls));
            // The client certificate password is not part of the SslProfile; it is stored
            // separately in CredentialStore under the connection id as a string.
            CredentialStore.INSTANCE.setSSLClientCertPassword(id.toString(), new SecureString(clientCertPassword.getTextChars()));
        } else {
            // hasOverride must be read before the clear that follows; when no override existed,
            // the connection's SSL values are left as they are.
            if (SslSettingsManager.INSTANCE.hasOverride(id)) {
                restoreSharedSsl(shared);
            }
            SslSettingsManager.INSTANCE.clear(id);
        }
        if (sshOverride.getSelection()) {
            SshSettingsManager.INSTANCE.save(id, sshProfile());
        } else {
            // Same order as for SSL: the shared SSH profile is restored only when an override
            // existed, and only then is the override cleared.
            if (SshSettingsManager.INSTANCE.hasOverride(id)) {
                connection.setSshProfile(shared.getSshProfile());
            }
            SshSettingsManager.INSTANCE.clear(id);
        }
        // Applying after every save or clear lets the connection take the saved overrides at once.
        SslSettingsManager.INSTANCE.apply(connection);
        SshSettingsManager.INSTANCE.apply(connection);
        // The dialog closes only after all of the above; an exception thrown earlier skips this
        // call and leaves the dialog open.
        super.okPressed();
    }

    /** The SSL settings that the Access Manager's address gives, as at sign-in; the open client is closed. */
    private void restoreSharedSsl(Connection shared) {
        connection.setUseSsl(shared.isUseSsl());
        connection.setCertUsage(shared.getCertUsage());
        connection.setRootCaPath(shared.getRootCaPath());
        connection.setClientCertPath(shared.getClientCertPath());
        connection.setUseClientCertPassword(shared.isUseClientCertPassword());
        connection.setAllowInvalidHostnames(shared.isAllowInvalidHostnames());
        connection.setSniHost(shared.getSniHost());
        connection.setTlsVersion(shared.getTlsVersion());
        connection.setClientCertPassword(shared.getClientCertPassword(), true);
    }

    private void loadCredentials() {
        // Reread from the store on each call, so credentials saved elsewhere also appear.
        savedCredentials = SshCredentials.load();
        credentials.setItems(savedCredentials.stream().map(SshCredential::getName).toArray(String[]::new));
    }

    /**
     * Sets every SSH field except the useSsh box, which the callers set from the profile
     * themselves.
     */
    private void fill(CredentialSettings settings) {
        host.setText(settings.getServerAddress().getHost());
        port.setSelection(settings.getServerAddress().getPort());
        authMode.select(settings.getAuthMode().ordinal());
        username.setText(settings.getUsername());
        sshPassword.setText(new String(settings.getSshPassword().getChars()));
        privateKeyPath.setText(settings.getPrivateKeyPath());
        usePrivateKeyPassword.setSelection(settings.isUsePrivateKeyPassword());
        privateKeyPassword.setText(new String(settings.getPrivateKeyPassword().getChars()));
    }

    /** The SSH tab's values. */
    private SshProfile sshProfile() {
        // A new profile is built on each call; the SshConfigCredential wrapper writes each setting
        // into it.
        SshProfile profile = new SshProfile();
        CredentialSettings settings = new SshConfigCredential(profile);
        // Only the host is trimmed; the user name and the paths are taken exactly as typed.
        settings.setServerAddress(new ServerAddress(host.getText().trim(), port.getSelection()));
        settings.setAuthMode(SshCredentialContainer.AUTH_MODE.values()[authMode.getSelectionIndex()]);
        settings.setUsername(username.getText());
        settings.setSshPassword(new SecureString(sshPassword.getTextChars()));
        settings.setPrivateKeyPath(privateKeyPath.getText());
        settings.setUsePrivateKeyPassword(usePrivateKeyPassword.getSelection());
        settings.setPrivateKeyPassword(new SecureString(privateKeyPassword.getTextChars()));
        profile.setUseSsh(useSsh.getSelection());
        return profile;
    }

    private static Composite tab(TabFolder tabs, String title) {
        Composite page = new Composite(tabs, SWT.NONE);
        // Pages use two columns: text and combo put a label in the first and the control in the
        // second, and check spans both.
        page.setLayout(GridLayoutBuilder.createDefault().columns(2).build());
        TabItem item = new TabItem(tabs, SWT.NONE);
        item.setText(title);
        item.setControl(page);
        return page;
    }

    private static Button check(Composite parent, String text, boolean selected) {
        Button check = new Button(parent, SWT.CHECK);
        check.setText(text);
        check.setSelection(selected);
        check.setLayoutData(GridDataBuilder.createDefault().span(2, 1).build());
        return check;
    }

    private static Text text(Composite parent, String label, String value, int style) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER | style);
        // A null value is shown as an empty field.
        text.setText(value == null ? "" : value);
        text.setLayoutData(GridDataBuilder.createBar().hint(300, SWT.DEFAULT).build());
        return text;
    }

    private static Combo combo(Composite parent, String label, List<String> items, int selected) {
        new Label(parent, SWT.NONE).setText(label);
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        combo.setItems(items.toArray(String[]::new));
        combo.select(selected);
        return combo;
    }

    private static void button(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> action.run());
    }
}
