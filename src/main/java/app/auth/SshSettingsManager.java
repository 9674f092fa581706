/*
 * Persists per-connection SSH settings as string properties, with secrets in CredentialStore, and
 * rebuilds an SshProfile from them. save writes the flag and every field, and clear removes every
 * key and blanks both secrets. apply is called by AccessManager while configuring each connection.
 * It does nothing unless the flag is set, and otherwise replaces the connection's SSH profile with
 * one built from the stored values. Missing values fall back to empty strings, false, port 22 and
 * password auth.
 */
package app.auth;

import java.util.UUID;

import t3.utils.connman.Connection;
import t3.utils.connman.CredentialStore;
import t3.utils.security.secret.SecureString;
import t3.utils.ssh.SshCredentialContainer;
import t3.utils.ssh.SshProfile;

/**
 * Applies AM-provided SSH property overrides to a Connection when an override
 * flag is present, and supports saving and clearing those overrides.
 */
public enum SshSettingsManager {
    INSTANCE;

    /**
     * Used when the stored port is missing, empty or not an integer.
     */
    private static final int DEFAULT_SSH_PORT = 22;

    public boolean hasOverride(UUID connectionId) {
        return connectionId != null && new SshPropertyStore(connectionId).isOverridden();
    }

    /**
     * Removing the flag makes hasOverride false afterwards; the two secrets are overwritten with
     * empty SecureStrings rather than removed.
     */
    public void clear(UUID connectionId) {
        if (connectionId == null) {
            return;
        }
        final SshPropertyStore store = new SshPropertyStore(connectionId);
        for (SshProperty p : SshProperty.values()) {
            store.removeProperty(p);
        }
        CredentialStore.INSTANCE.setSSHPassword(connectionId.toString(), new SecureString());
        CredentialStore.INSTANCE.setSSHPrivateKeyPassphrase(connectionId.toString(), new SecureString());
    }

    public void save(UUID connectionId, SshProfile ssh) {
        if (connectionId == null || ssh == null) {
            return;
        }

        final SshPropertyStore store = new SshPropertyStore(connectionId);

        // Marks the connection as overridden, which apply checks before reading anything else.
        store.setProperty(SshProperty.FLAG, "1");

        store.setProperty(SshProperty.USE_SSH, Boolean.toString(ssh.isUseSsh()));
        store.setProperty(SshProperty.HOST, nullToEmpty(ssh.getHost()));
        // Stored as decimal text and read back by parsePort.
        store.setProperty(SshProperty.PORT, Integer.toString(ssh.getPort()));
        // A null auth mode is saved as PASSWORD, the same default parseAuthMode uses when the key
        // is missing.
        store.setProperty(
                SshProperty.AUTH,
                ssh.getAuthMode() == null ? SshCredentialContainer.AUTH_MODE.PASSWORD.toString() : ssh.getAuthMode().toString()
        );
        store.setProperty(SshProperty.USERNAME, nullToEmpty(ssh.getUsername()));
        store.setProperty(SshProperty.PRIVATE_KEY_PATH, nullToEmpty(ssh.getPrivateKeyPath()));
        store.setProperty(SshProperty.USE_PRIVATE_KEY_PWD, Boolean.toString(ssh.isUsePrivateKeyPassword()));

        // Secrets go to CredentialStore, not the property store; null secrets are saved as empty.
        CredentialStore.INSTANCE.setSSHPassword(connectionId.toString(), passwordOrEmpty(ssh.getPassword()));
        CredentialStore.INSTANCE.setSSHPrivateKeyPassphrase(
                connectionId.toString(),
                passwordOrEmpty(ssh.getPrivateKeyPassphrase())
        );
    }

    /**
     * Builds a fresh profile rather than editing the connection's existing one, so any SSH
     * settings taken from the URI are replaced as a whole.
     */
    public void apply(Connection connection) {
        if (skipApply(connection)) {
            return;
        }

        final String connId = connection.getId().toString();
        final SshPropertyStore store = new SshPropertyStore(connection.getId());

        final SshProfile ssh = new SshProfile();

        ssh.setUseSsh(store.getBooleanProperty(SshProperty.USE_SSH));
        ssh.setHost(store.getPropertyOrEmpty(SshProperty.HOST));
        ssh.setPort(parsePort(store.getProperty(SshProperty.PORT)));
        ssh.setAuthMode(parseAuthMode(store.getProperty(SshProperty.AUTH)));
        ssh.setUsername(store.getPropertyOrEmpty(SshProperty.USERNAME));
        ssh.setPrivateKeyPath(store.getPropertyOrEmpty(SshProperty.PRIVATE_KEY_PATH));
        ssh.setUsePrivateKeyPassword(store.getBooleanProperty(SshProperty.USE_PRIVATE_KEY_PWD));

        // Runtime secrets from current CredentialStore
        ssh.setPassword(passwordOrEmpty(CredentialStore.INSTANCE.getSSHPassword(connId)));
        ssh.setPrivateKeyPassphrase(passwordOrEmpty(CredentialStore.INSTANCE.getSSHPrivateKeyPassphrase(connId)));

        ssh.notifyChanged();
        connection.setSshProfile(ssh);
    }

    private boolean skipApply(Connection connection) {
        return connection == null
                || connection.getId() == null
                || !hasOverride(connection.getId());
    }

    /**
     * For example "2222" gives 2222, while null, "" or "abc" give 22.
     */
    private static int parsePort(String value) {
        if (value == null || value.isEmpty()) {
            return DEFAULT_SSH_PORT;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return DEFAULT_SSH_PORT;
        }
    }

    /**
     * Null gives PASSWORD; any other text is passed to fromString as is.
     */
    private static SshCredentialContainer.AUTH_MODE parseAuthMode(String value) {
        return value == null ? SshCredentialContainer.AUTH_MODE.PASSWORD : SshCredentialContainer.AUTH_MODE.fromString(value);
    }

    private static SecureString passwordOrEmpty(SecureString password) {
        return password == null ? new SecureString() : password;
    }

    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
