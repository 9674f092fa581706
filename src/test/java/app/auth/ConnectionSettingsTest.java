package app.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.SwtTestSupport.onDialog;
import static testsupport.SwtTestSupport.waitUntil;
import static testsupport.SwtTestSupport.widgets;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoTimeoutException;

import app.eldanex.gui.MainWindow;
import t3.eldanex.gui.credential.SshCredential;
import t3.eldanex.gui.credential.SshCredentials;
import t3.utils.cert.CertUsage;
import t3.utils.connman.Connection;
import t3.utils.connman.CredentialStore;
import t3.utils.connman.mongodb.TlsVersion;
import t3.utils.connman.model.ServerAddress;
import t3.utils.connman.ssl.SslProfile;
import t3.utils.security.secret.SecureString;
import t3.utils.settings.AppSettings;
import t3.utils.ssh.SshCredentialContainer.AUTH_MODE;
import t3.utils.ssh.SshProfile;
import stubs.MongoStandIn;
import stubs.SshStandIn;

class ConnectionSettingsTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void settings() {
        // The home property must be set before reload so the saved overrides land in the temporary
        // directory.
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
    }

    private static Connection connection(UUID id) {
        Connection connection = new Connection("shared", "mongodb://127.0.0.1:1");
        connection.setId(id);
        return connection;
    }

    @Test
    void sslOverrideIsSavedAppliedAndCleared() {
        UUID id = UUID.randomUUID();
        // The first argument turns SSL on. The other values are read back after apply in the
        // assertions below.
        SslSettingsManager.INSTANCE.save(id, new SslProfile(true, CertUsage.OWN_CA, "/ca.pem", "/client.pem", true,
                true, "sni.example", TlsVersion.TLS_1_3));
        // The client certificate password is kept in the credential store under the id's string
        // form, separately from the SSL profile.
        CredentialStore.INSTANCE.setSSLClientCertPassword(id.toString(), new SecureString("pw".toCharArray()));
        // Settings are reloaded before apply, so the override has to come back from what save
        // wrote rather than from memory.
        AppSettings.reload();

        Connection connection = connection(id);
        SslSettingsManager.INSTANCE.apply(connection);
        assertTrue(connection.isUseSsl() && connection.isUseClientCertPassword() && connection.isAllowInvalidHostnames());
        assertEquals(CertUsage.OWN_CA, connection.getCertUsage());
        // The TLS version is expected as the string "TLSv1.3", not as the enum's name.
        assertEquals("/ca.pem /client.pem sni.example TLSv1.3", String.join(" ", connection.getRootCaPath(),
                connection.getClientCertPath(), connection.getSniHost(), connection.getTlsVersion()));
        assertEquals(new SecureString("pw".toCharArray()), connection.getClientCertPassword());

        // After clear, a fresh connection under the same id gets no SSL from apply.
        SslSettingsManager.INSTANCE.clear(id);
        assertFalse(SslSettingsManager.INSTANCE.hasOverride(id));
        Connection untouched = connection(id);
        SslSettingsManager.INSTANCE.apply(untouched);
        assertFalse(untouched.isUseSsl());
    }

    @Test
    void savedSshCredentialFillsAProfileThatIsSavedAndApplied() {
        SshCredential credential = new SshCredential("bastion");
        credential.setServerAddress(new ServerAddress("bastion.example", 2222));
        credential.setUsername("ops");
        credential.setAuthMode(AUTH_MODE.PRIVATE_KEY);
        credential.setPrivateKeyPath("/id_ed25519");
        credential.setUsePrivateKeyPassword(true);
        credential.setPrivateKeyPassword(new SecureString("phrase".toCharArray()));
        SshCredentials.put(credential);
        // A credential put into the store comes back equal from load, as the first entry.
        assertEquals(credential, SshCredentials.load().get(0));

        Function<SshProfile, List<Object>> values = p -> List.of(p.isUseSsh(), p.getServerAddress(), p.getUsername(),
                p.getAuthMode(), p.getPrivateKeyPath(), p.isUsePrivateKeyPassword(), p.getPrivateKeyPassphrase());
        SshProfile before = new SshProfile();
        SshProfile profile = SshCredential.applyTo(before, SshCredentials.load().get(0));
        // The passed profile keeps useSsh off, so applyTo returns a separate profile rather than
        // changing its argument.
        assertFalse(before.isUseSsh());
        assertEquals(List.of(true, new ServerAddress("bastion.example", 2222), "ops", AUTH_MODE.PRIVATE_KEY, "/id_ed25519",
                true, new SecureString("phrase".toCharArray())), values.apply(profile));

        UUID id = UUID.randomUUID();
        SshSettingsManager.INSTANCE.save(id, profile);
        Connection connection = connection(id);
        SshSettingsManager.INSTANCE.apply(connection);
        // Saving and applying the profile by id gives the connection an SSH profile with the same
        // values.
        assertEquals(values.apply(profile), values.apply(connection.getSshProfile()));
    }

    /** Saves and applies an SSH override through the stand-in as ops with this password. */
    private static SshProfile tunnel(UUID id, Connection connection, SshStandIn ssh, String password) {
        SshProfile profile = new SshProfile();
        profile.setUseSsh(true);
        profile.setServerAddress(new ServerAddress("127.0.0.1", ssh.getPort()));
        profile.setUsername("ops");
        profile.setPassword(new SecureString(password.toCharArray()));
        // Saving the override alone changes nothing; apply has to follow for the connection to use
        // it.
        SshSettingsManager.INSTANCE.save(id, profile);
        SshSettingsManager.INSTANCE.apply(connection);
        return profile;
    }

    @Test
    void sshOverrideBrowsesThroughTheTunnelAndAWrongPasswordIsRefused() throws Exception {
        MongoStandIn mongo = new MongoStandIn(0);
        SshStandIn ssh = new SshStandIn(0, "ops", "secret");
        UUID id = UUID.randomUUID();
        Connection connection = connection(id);
        connection.setUri(mongo.getUri());
        try {
            SshProfile profile = tunnel(id, connection, ssh, "secret");
            // The insert and listing both go through the connection's client, so they only succeed
            // if the tunnel carries the traffic.
            connection.getClient().getDatabase("shop").getCollection("orders").insertOne(new Document("n", 1));
            assertEquals(List.of("orders"), connection.getCollectionNames("shop"));
            assertFalse(connection.getClient().getClient().getClusterDescription().getClusterSettings().getHosts()
                    .toString().contains(mongo.getUri().substring("mongodb://".length())));

            // The changed password has to be saved and applied again before the connection sees
            // it. The SSH failure then surfaces as an IllegalStateException carrying the SSH
            // library's message.
            profile.setPassword(new SecureString("wrong".toCharArray()));
            SshSettingsManager.INSTANCE.save(id, profile);
            SshSettingsManager.INSTANCE.apply(connection);
            assertEquals("No more authentication methods available",
                    assertThrows(IllegalStateException.class, connection::getDatabases).getMessage());
        } finally {
            connection.close();
            ssh.stop();
            mongo.stop();
        }
    }

    @Test
    void sslOverrideFailsInTheHandshakeWithThePlainServerAndBrowsesWithoutIt() {
        MongoStandIn mongo = new MongoStandIn(0);
        UUID id = UUID.randomUUID();
        Connection connection = connection(id);
        // serverSelectionTimeoutMS of 3000 makes the failed handshake surface within three seconds
        // as a MongoTimeoutException.
        connection.setUri(mongo.getUri() + "/?serverSelectionTimeoutMS=3000");
        try {
            // SSL is on against a server that does not speak it, so server selection fails with
            // the handshake error recorded as its cause.
            SslSettingsManager.INSTANCE.save(id, new SslProfile(true, CertUsage.ANY, "", "", false, true, "", TlsVersion.TLS_1_2));
            SslSettingsManager.INSTANCE.apply(connection);
            String failure = assertThrows(MongoTimeoutException.class, connection::getDatabases).getMessage();
            // The message is passed as the failure text so a mismatch shows what the driver
            // actually reported.
            assertTrue(failure.contains("caused by {javax.net.ssl.SSLHandshakeException"), failure);

            // The same connection object browses again once an override with SSL off is saved and
            // applied, without being rebuilt.
            SslSettingsManager.INSTANCE.save(id, new SslProfile(false, CertUsage.ANY, "", "", false, true, "", TlsVersion.TLS_1_2));
            SslSettingsManager.INSTANCE.apply(connection);
            connection.getClient().getDatabase("shop").getCollection("orders").insertOne(new Document("n", 1));
            assertEquals(List.of("orders"), connection.getCollectionNames("shop"));
        } finally {
            connection.close();
            mongo.stop();
        }
    }

    /** Opens the connection's settings dialog, turns the SSL override on or off with Use SSL on, and presses OK. */
    private static void overrideSsl(Connection connection, boolean override) {
        ConnectionSettingsDialog dialog = new ConnectionSettingsDialog(null, connection);
        // Without blocking on open, open returns at once, so the test can set the buttons and
        // press OK itself.
        dialog.setBlockOnOpen(false);
        dialog.open();
        Function<String, Button> button = text -> widgets(dialog.getShell(), Button.class).stream()
                .filter(b -> b.getText().replace("&", "").equals(text)).findFirst().orElseThrow();
        button.apply("Use these SSL settings instead of the Access Manager's").setSelection(override);
        // Use SSL is ticked both times, so only the override checkbox decides whether SSL is used.
        button.apply("Use SSL").setSelection(true);
        // Notifying the OK button's selection listeners stands in for a click, which applies the
        // dialog's settings to the connection.
        button.apply("OK").notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void anSslOverrideTurnedOffInTheDialogBrowsesThePlainServerAgain() {
        MongoStandIn mongo = new MongoStandIn(0);
        Connection connection = connection(UUID.randomUUID());
        connection.setUri(mongo.getUri() + "/?serverSelectionTimeoutMS=3000");
        try {
            overrideSsl(connection, true);
            // With the override on, SSL meets the plain server and times out. Turning the override
            // off makes the same connection browse again.
            assertThrows(MongoTimeoutException.class, connection::getDatabases);
            overrideSsl(connection, false);
            connection.getClient().getDatabase("shop").getCollection("orders").insertOne(new Document("n", 1));
            assertEquals(List.of("orders"), connection.getCollectionNames("shop"));
        } finally {
            connection.close();
            mongo.stop();
        }
    }

    @Test
    void openingACollectionBehindAWrongSshPasswordReportsTheLoadFailure() throws Exception {
        MongoStandIn mongo = new MongoStandIn(0);
        SshStandIn ssh = new SshStandIn(0, "ops", "secret");
        // The main window reads the MongoDB URI from settings at start, so it has to be set before
        // MainWindow.start.
        AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, mongo.getUri());
        UUID id = UUID.randomUUID();
        Connection connection = connection(id);
        connection.setUri(mongo.getUri());
        MainWindow window = MainWindow.start();
        try {
            // A wrong password makes the tunnel fail when the collection is opened.
            tunnel(id, connection, ssh, "wrong");
            List<String> reported = new ArrayList<>();
            // The dialog handler is registered before openCollection, so it can record and close
            // the error dialog instead of blocking the test. It records the title and the joined
            // label texts.
            onDialog(MessageDialog.class, d -> {
                reported.add(d.getShell().getText() + ": "
                        + String.join("", widgets(d.getShell(), Label.class).stream().map(Label::getText).toList()));
                d.close();
            });
            window.openCollection(connection, "shop", "orders");
            waitUntil(() -> !reported.isEmpty());
            // The report is the dialog title followed by the SSH error message.
            assertEquals(List.of("Load Documents: No more authentication methods available"), reported);
        } finally {
            MainWindow.getShell().dispose();
            connection.close();
            ssh.stop();
            mongo.stop();
        }
    }
}
