/*
 * Adapts an SSH profile to the credential settings interface so editors written against that
 * interface can change the profile directly. The class holds no settings of its own: every read
 * and write goes through the single wrapped profile, so changes are visible to anyone else holding
 * that profile. Unlike the stand-alone credential, it keeps no name or modification time.
 */
package t3.eldanex.gui.credential;

import t3.utils.connman.model.ServerAddress;
import t3.utils.security.secret.SecureString;
import t3.utils.ssh.SshCredentialContainer;
import t3.utils.ssh.SshProfile;

/**
 * Exposes a {@link SshProfile} as {@link CredentialSettings}; every accessor
 * delegates to the wrapped profile.
 */
public class SshConfigCredential implements CredentialSettings {

    /**
     * Every accessor dereferences this field without a check, so it must be non-null before any
     * getter or setter is called.
     */
    private SshProfile wrapped;

    public SshConfigCredential(SshProfile profile) {
        this.wrapped = profile;
    }

    public SshProfile getWrapped() {
        return wrapped;
    }

    /**
     * Swapping the profile redirects all later reads and writes to the new one; nothing is copied
     * from the old profile, and it is left unchanged.
     */
    public void setWrapped(SshProfile wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public ServerAddress getServerAddress() {
        return wrapped.getServerAddress();
    }

    @Override
    public void setServerAddress(ServerAddress serverAddress) {
        // Writes go straight into the profile, with no copy of the address object and no timestamp
        // update on this side.
        wrapped.setServerAddress(serverAddress);
    }

    @Override
    public String getUsername() {
        return wrapped.getUsername();
    }

    @Override
    public void setUsername(String username) {
        wrapped.setUsername(username);
    }

    @Override
    public SshCredentialContainer.AUTH_MODE getAuthMode() {
        return wrapped.getAuthMode();
    }

    @Override
    public void setAuthMode(SshCredentialContainer.AUTH_MODE authMode) {
        wrapped.setAuthMode(authMode);
    }

    @Override
    public SecureString getSshPassword() {
        return wrapped.getSshPassword();
    }

    @Override
    public void setSshPassword(SecureString sshPassword) {
        wrapped.setSshPassword(sshPassword);
    }

    @Override
    public String getPrivateKeyPath() {
        return wrapped.getPrivateKeyPath();
    }

    @Override
    public void setPrivateKeyPath(String privateKeyPath) {
        wrapped.setPrivateKeyPath(privateKeyPath);
    }

    @Override
    public boolean isUsePrivateKeyPassword() {
        return wrapped.isUsePrivateKeyPassword();
    }

    @Override
    public void setUsePrivateKeyPassword(boolean usePrivateKeyPassword) {
        wrapped.setUsePrivateKeyPassword(usePrivateKeyPassword);
    }

    @Override
    public SecureString getPrivateKeyPassword() {
        return wrapped.getPrivateKeyPassword();
    }

    @Override
    public void setPrivateKeyPassword(SecureString privateKeyPassword) {
        wrapped.setPrivateKeyPassword(privateKeyPassword);
    }
}
