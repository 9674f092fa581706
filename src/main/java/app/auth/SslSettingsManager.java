/*
 * Persists per-connection SSL/TLS settings as string properties and copies them onto a Connection.
 * save writes the flag and every field, and clear removes every key and blanks the client
 * certificate password in CredentialStore. apply is called by AccessManager while configuring each
 * connection and runs only when the flag is set. It then overwrites the connection's SSL fields
 * and reads the client certificate password from CredentialStore.
 */
package app.auth;

import java.util.UUID;

import t3.utils.cert.CertUsage;
import t3.utils.connman.Connection;
import t3.utils.connman.CredentialStore;
import t3.utils.connman.mongodb.TlsVersion;
import t3.utils.connman.ssl.SslProfile;
import t3.utils.security.secret.SecureString;

/**
 * Applies AM-provided SSL property overrides to a Connection when an override
 * flag is present, and supports saving and clearing those overrides.
 */
public enum SslSettingsManager {
    INSTANCE;

    public boolean hasOverride(UUID connectionId) {
        return connectionId != null && new SslPropertyStore(connectionId).isOverridden();
    }

    public void clear(UUID connectionId) {
        if (connectionId == null) {
            return;
        }
        final SslPropertyStore store = new SslPropertyStore(connectionId);
        for (SslProperty p : SslProperty.values()) {
            store.removeProperty(p);
        }

        CredentialStore.INSTANCE.setSSLClientCertPassword(connectionId.toString(), new SecureString());
    }

    public void save(UUID connectionId, SslProfile ssl) {
        if (connectionId == null || ssl == null) {
            return;
        }

        final SslPropertyStore store = new SslPropertyStore(connectionId);
        store.setProperty(SslProperty.FLAG, "1");
        store.setProperty(SslProperty.USE_SSL, Boolean.toString(ssl.isUseSsl()));
        // A null cert usage is saved as empty text, which applyCertUsage skips, so the connection
        // keeps its current usage.
        store.setProperty(SslProperty.CERT_USAGE, ssl.getCertUsage() == null ? "" : ssl.getCertUsage().toString());
        store.setProperty(SslProperty.ROOT_CA_PATH, nullToEmpty(ssl.getRootCaPath()));
        store.setProperty(SslProperty.CLIENT_CERT_PATH, nullToEmpty(ssl.getClientCertPath()));
        store.setProperty(SslProperty.USE_CLIENT_CERT_PWD, Boolean.toString(ssl.isUseClientCertPassword()));
        store.setProperty(SslProperty.ALLOW_INVALID_HOSTS, Boolean.toString(ssl.isAllowInvalidHostnames()));
        store.setProperty(SslProperty.SNI_HOST, nullToEmpty(ssl.getSniHost()));
        // Stored by protocol name and mapped back with TlsVersion.fromProtocol in applyTlsVersion.
        store.setProperty(SslProperty.TLS_VERSION, ssl.getTlsVersion() == null ? "" : ssl.getTlsVersion().getProtocol());
    }

    /**
     * Edits the existing connection in place rather than building a new profile. Use-SSL, paths,
     * booleans, SNI host and password are always overwritten, while cert usage and TLS version
     * keep their current values when the stored text is empty.
     */
    public void apply(Connection connection) {
        if (skipApply(connection)) {
            return;
        }

        final SslPropertyStore store = new SslPropertyStore(connection.getId());

        connection.setUseSsl(store.getBooleanProperty(SslProperty.USE_SSL));
        applyCertUsage(connection, store);
        connection.setRootCaPath(store.getPropertyOrEmpty(SslProperty.ROOT_CA_PATH));
        connection.setClientCertPath(store.getPropertyOrEmpty(SslProperty.CLIENT_CERT_PATH));
        connection.setUseClientCertPassword(store.getBooleanProperty(SslProperty.USE_CLIENT_CERT_PWD));
        connection.setAllowInvalidHostnames(store.getBooleanProperty(SslProperty.ALLOW_INVALID_HOSTS));
        applySniHost(connection, store);
        applyTlsVersion(connection, store);

        applyClientCertPassword(connection);

        // Called once after every field is set.
        connection.notifyChanged();
    }

    private boolean skipApply(Connection connection) {
        return connection == null
                || connection.getId() == null
                || !hasOverride(connection.getId());
    }

    /**
     * A missing or empty value leaves the connection's current usage untouched.
     */
    private void applyCertUsage(Connection connection, SslPropertyStore store) {
        final String usage = store.getProperty(SslProperty.CERT_USAGE);
        if (usage != null && !usage.isEmpty()) {
            connection.setCertUsage(CertUsage.fromString(usage));
        }
    }

    /**
     * Empty text becomes null, so a saved empty SNI host clears any host taken from the URI.
     */
    private void applySniHost(Connection connection, SslPropertyStore store) {
        final String sni = store.getProperty(SslProperty.SNI_HOST);
        connection.setSniHost(sni == null || sni.isEmpty() ? null : sni);
    }

    /**
     * Protocol strings that fromProtocol does not recognise are ignored and leave the current TLS
     * version.
     */
    private void applyTlsVersion(Connection connection, SslPropertyStore store) {
        final String tls = store.getProperty(SslProperty.TLS_VERSION);
        if (tls == null || tls.isEmpty()) {
            return;
        }

        final TlsVersion parsed = TlsVersion.fromProtocol(tls);
        if (parsed != null) {
            connection.setTlsVersion(parsed.getProtocol());
        }
    }

    /**
     * A missing stored password becomes an empty SecureString, so the connection never receives
     * null here.
     */
    private void applyClientCertPassword(Connection connection) {
        final SecureString storedPwd = CredentialStore.INSTANCE.getSSLClientCertPassword(connection.getId().toString());
        connection.setClientCertPassword(storedPwd != null ? storedPwd : new SecureString(), true);
    }

    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
