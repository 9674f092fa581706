/*
 * Builds a MongoDB driver client from a Connection's URI, adding TLS and an SSH tunnel when the
 * connection asks for them, and exposes databases, names and the raw client. The constructor
 * applies the connection string first, then the SSL context from sslContext, then tunnel, which
 * replaces the hosts with one forwarded local address. The ssh field is set only by tunnel and is
 * read by closeTunnel, which runs both on a failed construction and from close after the client is
 * closed.
 */
package t3.utils.connman;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.common.util.net.SshdSocketAddress;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.ClusterConnectionMode;

import t3.utils.cert.CertUsage;
import t3.utils.ssh.SshCredentialContainer;
import t3.utils.ssh.SshProfile;

/**
 * The driver's client for one {@link Connection}: with TLS when the connection uses SSL, and
 * through an SSH tunnel (a local port forwarded to the server) when its SSH profile is on.
 */
public class ClientWrapper {

    /**
     * Bounds both the SSH connect wait and the authentication wait.
     */
    private static final Duration SSH_TIMEOUT = Duration.ofSeconds(10);

    private final MongoClient client;
    /**
     * Stays null unless tunnel ran, so closeTunnel can tell whether there is anything to stop.
     */
    private SshClient ssh;

    ClientWrapper(Connection connection) {
        ConnectionString uri = new ConnectionString(connection.getUri());
        MongoClientSettings.Builder settings = MongoClientSettings.builder().applyConnectionString(uri);
        try {
            if (connection.isUseSsl()) {
                SSLContext context = sslContext(connection);
                settings.applyToSslSettings(ssl -> ssl.enabled(true)
                        .invalidHostNameAllowed(connection.isAllowInvalidHostnames()).context(context));
            }
            if (connection.getSshProfile().isUseSsh()) {
                ServerAddress local = tunnel(connection.getSshProfile(), new ServerAddress(uri.getHosts().get(0)));
                // SINGLE mode keeps the driver on the one forwarded address instead of treating it
                // as a member of a larger cluster.
                settings.applyToClusterSettings(cluster -> cluster.hosts(List.of(local)).mode(ClusterConnectionMode.SINGLE));
            }
            client = MongoClients.create(settings.build());
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // TLS setup runs before the tunnel, so ssh is still null if it fails; when
            // MongoClients.create throws after tunnel, the running SSH client is stopped here.
            closeTunnel();
            // Runtime exceptions are rethrown unchanged; checked ones are wrapped with their
            // message and cause.
            throw e instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Signs in to the SSH server and forwards a local port on 127.0.0.1 to the server's address. */
    private ServerAddress tunnel(SshProfile profile, ServerAddress server) throws IOException {
        ssh = SshClient.setUpDefaultClient();
        // The client must be started before connect is called on it.
        ssh.start();
        ClientSession session = ssh.connect(profile.getUsername(), profile.getHost(), profile.getPort())
                .verify(SSH_TIMEOUT).getSession();
        if (profile.getAuthMode() == SshCredentialContainer.AUTH_MODE.PRIVATE_KEY) {
            FileKeyPairProvider keys = new FileKeyPairProvider(Path.of(profile.getPrivateKeyPath()));
            keys.setPasswordFinder(profile.isUsePrivateKeyPassword()
                    ? FilePasswordProvider.of(new String(profile.getPrivateKeyPassphrase().getChars()))
                    : FilePasswordProvider.EMPTY);
            session.setKeyIdentityProvider(keys);
        } else {
            session.addPasswordIdentity(new String(profile.getPassword().getChars()));
        }
        // Authenticates with whichever identity was set above, the key file provider or the
        // password.
        session.auth().verify(SSH_TIMEOUT);
        // Port 0 lets the SSH library pick a free local port; the returned address carries the
        // real port, which becomes the driver's only host.
        SshdSocketAddress local = session.startLocalPortForwarding(new SshdSocketAddress("127.0.0.1", 0),
                new SshdSocketAddress(server.getHost(), server.getPort()));
        return new ServerAddress(local.getHostName(), local.getPort());
    }

    /**
     * A context of the connection's TLS version that trusts the system's CAs, the root CA file or
     * any certificate, and presents the client certificate file (PKCS#12 or JKS) when one is set.
     */
    private static SSLContext sslContext(Connection connection) throws IOException, GeneralSecurityException {
        KeyManager[] keys = null;
        if (connection.getClientCertPath() != null && !connection.getClientCertPath().isEmpty()) {
            // Without a client certificate password an empty array unlocks both the keystore and
            // its key.
            char[] password = connection.isUseClientCertPassword() ? connection.getClientCertPassword().getChars() : new char[0];
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // KeyStore.getInstance with a File detects the store type from the file's contents, so
            // PKCS#12 and JKS files both load here.
            factory.init(KeyStore.getInstance(Path.of(connection.getClientCertPath()).toFile(), password), password);
            keys = factory.getKeyManagers();
        }
        // With SYSTEM_CA this stays null, and SSLContext.init then uses the platform's default
        // trust managers.
        TrustManager[] trust = null;
        if (connection.getCertUsage() == CertUsage.OWN_CA) {
            KeyStore authorities = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store that certificates can be added to.
            authorities.load(null, null);
            try (InputStream in = Files.newInputStream(Path.of(connection.getRootCaPath()))) {
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    // Aliases come from the growing size, ca0, ca1 and so on, so every certificate
                    // in a bundle file gets its own entry.
                    authorities.setCertificateEntry("ca" + authorities.size(), certificate);
                }
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(authorities);
            trust = factory.getTrustManagers();
        } else if (connection.getCertUsage() == CertUsage.ANY) {
            // Both check methods return without checking, so every chain is accepted, and no
            // issuers are advertised.
            trust = new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
        }
        String version = connection.getTlsVersion();
        // A null or empty TLS version falls back to the generic "TLS" protocol name.
        SSLContext context = SSLContext.getInstance(version == null || version.isEmpty() ? "TLS" : version);
        // A null SecureRandom makes the context use its default source.
        context.init(keys, trust, null);
        return context;
    }

    public MongoDatabase getDatabase(String name) {
        return client.getDatabase(name);
    }

    public List<String> listDatabaseNames() {
        // Iterates the driver's result fully and collects the names into a new list.
        return client.listDatabaseNames().into(new ArrayList<>());
    }

    public MongoClient getClient() {
        return client;
    }

    void close() {
        // The client is closed before the tunnel, so its connections end before their forwarded
        // port goes away.
        client.close();
        closeTunnel();
    }

    private void closeTunnel() {
        if (ssh != null) {
            ssh.stop();
        }
    }
}
