/*
 * Holds one connection's SSH tunnel settings: by default SSH is off, the host is empty on port 22,
 * the login uses a password, and the strings and secrets are empty. Setters only store values.
 * Change listeners run only when a caller calls notifyChanged after making its changes. The copy
 * constructor assigns references, so a copy shares the original's ServerAddress and SecureString
 * objects.
 */
package t3.utils.ssh;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.model.ServerAddress;
import t3.utils.security.secret.SecureString;

/**
 * A connection's SSH tunnel settings. Callers name some members two ways (useSsh / sshEnabled,
 * host and port / serverAddress, password / sshPassword, privateKeyPassphrase /
 * privateKeyPassword); each pair is one value.
 */
public class SshProfile {

    /**
     * False by default, so a new profile does not tunnel until SSH is switched on.
     */
    private boolean useSsh;
    /**
     * Host and port are kept together in one address, which setHost and setPort replace whole.
     */
    private ServerAddress serverAddress = new ServerAddress("", 22);
    private String username = "";
    /**
     * PASSWORD is also what AUTH_MODE.fromString gives for text it does not know.
     */
    private SshCredentialContainer.AUTH_MODE authMode = SshCredentialContainer.AUTH_MODE.PASSWORD;
    private SecureString password = new SecureString();
    private String privateKeyPath = "";
    private boolean usePrivateKeyPassword;
    private SecureString privateKeyPassphrase = new SecureString();
    /**
     * Belongs to this instance only; the copy constructor leaves it empty.
     */
    private final List<Runnable> listeners = new ArrayList<>();

    public SshProfile() {
    }

    /** A copy of the values, without the other profile's listeners. */
    public SshProfile(SshProfile other) {
        // References are copied as they are, so the original and the copy point at the same secret
        // objects.
        useSsh = other.useSsh;
        serverAddress = other.serverAddress;
        username = other.username;
        authMode = other.authMode;
        password = other.password;
        privateKeyPath = other.privateKeyPath;
        usePrivateKeyPassword = other.usePrivateKeyPassword;
        privateKeyPassphrase = other.privateKeyPassphrase;
    }

    /**
     * Listeners run in the order they were added; one added twice runs twice.
     */
    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    /** Tells the listeners that the values changed. */
    public void notifyChanged() {
        // No setter calls this, so a batch of changes reaches the listeners once, and only when
        // the caller asks.
        listeners.forEach(Runnable::run);
    }

    public boolean isUseSsh() {
        return useSsh;
    }

    /**
     * Stores the flag without notifying listeners.
     */
    public void setUseSsh(boolean useSsh) {
        this.useSsh = useSsh;
    }

    public void setSshEnabled(boolean enabled) {
        setUseSsh(enabled);
    }

    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(ServerAddress serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getHost() {
        return serverAddress.getHost();
    }

    /**
     * Keeps the current port: host "db" on port 22 becomes ServerAddress("db", 22).
     */
    public void setHost(String host) {
        serverAddress = new ServerAddress(host, getPort());
    }

    public int getPort() {
        return serverAddress.getPort();
    }

    /**
     * Keeps the current host: setPort(2222) on "db" gives ServerAddress("db", 2222).
     */
    public void setPort(int port) {
        serverAddress = new ServerAddress(getHost(), port);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public SshCredentialContainer.AUTH_MODE getAuthMode() {
        return authMode;
    }

    public void setAuthMode(SshCredentialContainer.AUTH_MODE authMode) {
        this.authMode = authMode;
    }

    public SecureString getPassword() {
        return password;
    }

    public void setPassword(SecureString password) {
        this.password = password;
    }

    public SecureString getSshPassword() {
        return getPassword();
    }

    public void setSshPassword(SecureString password) {
        setPassword(password);
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    public boolean isUsePrivateKeyPassword() {
        return usePrivateKeyPassword;
    }

    public void setUsePrivateKeyPassword(boolean usePrivateKeyPassword) {
        this.usePrivateKeyPassword = usePrivateKeyPassword;
    }

    public SecureString getPrivateKeyPassphrase() {
        return privateKeyPassphrase;
    }

    public void setPrivateKeyPassphrase(SecureString passphrase) {
        this.privateKeyPassphrase = passphrase;
    }

    public SecureString getPrivateKeyPassword() {
        return getPrivateKeyPassphrase();
    }

    public void setPrivateKeyPassword(SecureString passphrase) {
        setPrivateKeyPassphrase(passphrase);
    }
}
