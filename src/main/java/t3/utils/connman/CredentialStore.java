package t3.utils.connman;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import t3.utils.security.secret.SecureString;

/**
 * The secrets of connections (SSL client certificate password, SSH password and key passphrase)
 * by connection id, kept in memory for the run only, never written to disk.
 */
public enum CredentialStore {
    INSTANCE;

    private final Map<String, SecureString> secrets = new ConcurrentHashMap<>();

    /** The stored secret, or null. */
    public SecureString getSSLClientCertPassword(String id) {
        return secrets.get("ssl.clientCert." + id);
    }

    public void setSSLClientCertPassword(String id, SecureString password) {
        secrets.put("ssl.clientCert." + id, password);
    }

    public SecureString getSSHPassword(String id) {
        return secrets.get("ssh.password." + id);
    }

    public void setSSHPassword(String id, SecureString password) {
        secrets.put("ssh.password." + id, password);
    }

    public SecureString getSSHPrivateKeyPassphrase(String id) {
        return secrets.get("ssh.passphrase." + id);
    }

    public void setSSHPrivateKeyPassphrase(String id, SecureString passphrase) {
        secrets.put("ssh.passphrase." + id, passphrase);
    }
}
