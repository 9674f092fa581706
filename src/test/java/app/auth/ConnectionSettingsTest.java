package app.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

class ConnectionSettingsTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void settings() {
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
        SslSettingsManager.INSTANCE.save(id, new SslProfile(true, CertUsage.OWN_CA, "/ca.pem", "/client.pem", true,
                true, "sni.example", TlsVersion.TLS_1_3));
        CredentialStore.INSTANCE.setSSLClientCertPassword(id.toString(), new SecureString("pw".toCharArray()));
        AppSettings.reload();

        Connection connection = connection(id);
        SslSettingsManager.INSTANCE.apply(connection);
        assertTrue(connection.isUseSsl() && connection.isUseClientCertPassword() && connection.isAllowInvalidHostnames());
        assertEquals(CertUsage.OWN_CA, connection.getCertUsage());
        assertEquals("/ca.pem /client.pem sni.example TLSv1.3", String.join(" ", connection.getRootCaPath(),
                connection.getClientCertPath(), connection.getSniHost(), connection.getTlsVersion()));
        assertEquals(new SecureString("pw".toCharArray()), connection.getClientCertPassword());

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
        assertEquals(credential, SshCredentials.load().get(0));

        Function<SshProfile, List<Object>> values = p -> List.of(p.isUseSsh(), p.getServerAddress(), p.getUsername(),
                p.getAuthMode(), p.getPrivateKeyPath(), p.isUsePrivateKeyPassword(), p.getPrivateKeyPassphrase());
        SshProfile before = new SshProfile();
        SshProfile profile = SshCredential.applyTo(before, SshCredentials.load().get(0));
        assertFalse(before.isUseSsh());
        assertEquals(List.of(true, new ServerAddress("bastion.example", 2222), "ops", AUTH_MODE.PRIVATE_KEY, "/id_ed25519",
                true, new SecureString("phrase".toCharArray())), values.apply(profile));

        UUID id = UUID.randomUUID();
        SshSettingsManager.INSTANCE.save(id, profile);
        Connection connection = connection(id);
        SshSettingsManager.INSTANCE.apply(connection);
        assertEquals(values.apply(profile), values.apply(connection.getSshProfile()));
    }
}
