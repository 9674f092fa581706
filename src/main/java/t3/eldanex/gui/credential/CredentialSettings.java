/*
 * Defines one read/write view of SSH login settings: server address, user name, authentication
 * mode, SSH password and private-key options. Both a stand-alone named credential and an adapter
 * over an SSH profile implement it, so editing code can work on either through the same accessors.
 */
package t3.eldanex.gui.credential;

import t3.utils.connman.model.ServerAddress;
import t3.utils.security.secret.SecureString;
import t3.utils.ssh.SshCredentialContainer;

/**
 * Common interface implemented by both {@link SshCredential} and
 * {@link SshConfigCredential}.
 */
public interface CredentialSettings {

    ServerAddress getServerAddress();
    void setServerAddress(ServerAddress serverAddress);

    String getUsername();
    void setUsername(String username);

    SshCredentialContainer.AUTH_MODE getAuthMode();
    void setAuthMode(SshCredentialContainer.AUTH_MODE authMode);

    SecureString getSshPassword();
    void setSshPassword(SecureString sshPassword);

    String getPrivateKeyPath();
    void setPrivateKeyPath(String privateKeyPath);

    /**
     * Flags whether the private key password below is meant to be used; the two values are stored
     * as separate settings.
     */
    boolean isUsePrivateKeyPassword();
    void setUsePrivateKeyPassword(boolean usePrivateKeyPassword);

    SecureString getPrivateKeyPassword();
    void setPrivateKeyPassword(SecureString privateKeyPassword);
}
