/*
 * Holds a named SSH login credential with a last-modified time, and converts it to and from SSH
 * profiles and plain maps. Static helpers copy a credential, apply it onto a profile, extract one
 * from a profile, and serialise it to an ordered map and back. Every public setter refreshes the
 * modification time, while the map loader writes fields directly so the stored time survives a
 * reload. Equality and hashing cover only the connection settings, not the name or time.
 */
package t3.eldanex.gui.credential;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import t3.utils.connman.model.ServerAddress;
import t3.utils.connman.model.ServerAddressParseException;
import t3.utils.security.secret.SecureString;
import t3.utils.ssh.SshCredentialContainer;
import t3.utils.ssh.SshProfile;

/**
 * Named SSH login credential: server address, user name and authentication
 * settings.
 */
public class SshCredential implements CredentialSettings {

    public static final String TYPE_NAME = "SshCredential";

    /**
     * Written into the map under "version" by toMap; fromMap does not read it back.
     */
    private static final int VERSION = 1;

    protected String name;
    /**
     * Set when the object is created and refreshed by touch on each setter call.
     */
    protected Instant lastModified = Instant.now();

    /**
     * Defaults give a usable empty credential: localhost on port 22, password authentication,
     * empty user name and key path, and empty secrets.
     */
    private ServerAddress serverAddress = new ServerAddress("localhost", 22);
    private String username = "";
    private SshCredentialContainer.AUTH_MODE authMode = SshCredentialContainer.AUTH_MODE.PASSWORD;
    private SecureString sshPassword = new SecureString();
    private String privateKeyPath = "";
    private boolean usePrivateKeyPassword = false;
    private SecureString privateKeyPassword = new SecureString();

    public SshCredential() {
        this("");
    }

    public SshCredential(String name) {
        this.name = name;
    }

    /**
     * Returns null for null input. The server address is copied into a new object, but both
     * SecureString values are passed on as the same references. Because the setters call touch,
     * the copy's modification time is the time of copying, not the original's.
     */
    public static SshCredential copy(SshCredential other) {
        if (other == null) {
            return null;
        }
        SshCredential credential = new SshCredential(other.getName());
        credential.setServerAddress(new ServerAddress(other.getServerAddress()));
        credential.setUsername(other.getUsername());
        credential.setAuthMode(other.getAuthMode());
        credential.setSshPassword(other.getSshPassword());
        credential.setPrivateKeyPath(other.getPrivateKeyPath());
        credential.setUsePrivateKeyPassword(other.isUsePrivateKeyPassword());
        credential.setPrivateKeyPassword(other.getPrivateKeyPassword());
        return credential;
    }

    /**
     * Builds the result with new SshProfile(sshProfile) and calls setters only on that result,
     * never on the passed profile. The address and both secrets are passed in as new objects. The
     * credential's name and modification time are not carried over.
     */
    public static SshProfile applyTo(SshProfile sshProfile, SshCredential credential) {
        SshProfile result = new SshProfile(sshProfile);
        result.setServerAddress(new ServerAddress(credential.getServerAddress()));
        result.setAuthMode(credential.getAuthMode());
        result.setUsername(credential.getUsername());
        result.setSshPassword(new SecureString(credential.getSshPassword()));
        result.setPrivateKeyPath(credential.getPrivateKeyPath());
        result.setUsePrivateKeyPassword(credential.isUsePrivateKeyPassword());
        result.setPrivateKeyPassword(new SecureString(credential.getPrivateKeyPassword()));
        // Applying a credential always switches SSH on in the resulting profile, whatever the
        // source profile said.
        result.setSshEnabled(true);
        return result;
    }

    /**
     * Extracts an {@link SshCredential} from the SSH fields of a
     * {@link SshProfile}.
     */
    public static SshCredential fromConnection(SshProfile sshProfile, String name) {
        // The name is taken from the argument, since the profile fields read here hold no
        // credential name. The address and both secrets are placed in new objects, so later edits
        // to the credential do not reach the profile through them.
        SshCredential credential = new SshCredential(name);
        credential.setServerAddress(new ServerAddress(sshProfile.getServerAddress()));
        credential.setUsername(sshProfile.getUsername());
        credential.setAuthMode(sshProfile.getAuthMode());
        credential.setSshPassword(new SecureString(sshProfile.getSshPassword()));
        credential.setPrivateKeyPath(sshProfile.getPrivateKeyPath());
        credential.setUsePrivateKeyPassword(sshProfile.isUsePrivateKeyPassword());
        credential.setPrivateKeyPassword(new SecureString(sshProfile.getPrivateKeyPassword()));
        return credential;
    }

    /**
     * Reverses toMap by reading the same keys and casting each value directly. A value of another
     * type throws ClassCastException, and a missing usePrivateKeyPassword fails when unboxed.
     * Other missing keys leave their fields null instead of at their defaults. Fields are assigned
     * without the setters, so touch is not called and lastModified keeps the value read from the
     * map.
     */
    public static SshCredential fromMap(Map m) {
        SshCredential credential = new SshCredential();
        credential.name = (String) m.get("name");
        credential.lastModified = (Instant) m.get("lastModified");
        try {
            // serverDescription holds the address text written by toMap. If it cannot be parsed,
            // the credential falls back to a ServerAddress from the no-argument constructor rather
            // than failing the whole load.
            credential.serverAddress = ServerAddress.parse((String) m.get("serverDescription"));
        } catch (ServerAddressParseException e) {
            credential.serverAddress = new ServerAddress();
        }
        credential.username = (String) m.get("username");
        credential.authMode = (SshCredentialContainer.AUTH_MODE) m.get("authMode");
        credential.sshPassword = (SecureString) m.get("sshPassword");
        credential.privateKeyPath = (String) m.get("privateKeyPath");
        credential.usePrivateKeyPassword = (Boolean) m.get("usePrivateKeyPassword");
        credential.privateKeyPassword = (SecureString) m.get("privateKeyPassword");
        return credential;
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order, from name through privateKeyPassword.
     * Only the address is turned into text; the auth mode and both SecureString values go in as
     * the objects themselves.
     */
    public static Map toMap(SshCredential credential) {
        Map m = new LinkedHashMap<>();
        m.put("name", credential.getName());
        m.put("lastModified", credential.getLastModified());
        m.put("version", VERSION);
        m.put("serverDescription", credential.getServerAddress().toString());
        m.put("username", credential.getUsername());
        m.put("authMode", credential.getAuthMode());
        m.put("sshPassword", credential.getSshPassword());
        m.put("privateKeyPath", credential.getPrivateKeyPath());
        m.put("usePrivateKeyPassword", credential.isUsePrivateKeyPassword());
        m.put("privateKeyPassword", credential.getPrivateKeyPassword());
        return m;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        touch();
    }

    /**
     * Called by every public setter, so any single edit moves lastModified to the current instant.
     */
    protected void touch() {
        lastModified = Instant.now();
    }

    public Instant getLastModified() {
        return lastModified;
    }

    /**
     * Name and lastModified are left out, matching equals. Two credentials with different names
     * but the same settings are therefore equal and hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(serverAddress, username, authMode,
                sshPassword, privateKeyPath, usePrivateKeyPassword, privateKeyPassword);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SshCredential other = (SshCredential) obj;
        // Each object field is compared by calling equals on this instance's value, so these
        // fields are expected to be non-null here. The auth mode is an enum and is compared by
        // identity.
        return usePrivateKeyPassword == other.usePrivateKeyPassword && serverAddress.equals(other.serverAddress)
                && username.equals(other.username) && authMode == other.authMode
                && sshPassword.equals(other.sshPassword) && privateKeyPath.equals(other.privateKeyPath)
                && privateKeyPassword.equals(other.privateKeyPassword);
    }

    @Override
    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    @Override
    public void setServerAddress(ServerAddress serverAddress) {
        // Stores the given object as it is, without copying, and then updates the modification
        // time.
        this.serverAddress = serverAddress;
        touch();
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
        touch();
    }

    @Override
    public SshCredentialContainer.AUTH_MODE getAuthMode() {
        return authMode;
    }

    @Override
    public void setAuthMode(SshCredentialContainer.AUTH_MODE authMode) {
        this.authMode = authMode;
        touch();
    }

    @Override
    public SecureString getSshPassword() {
        return sshPassword;
    }

    @Override
    public void setSshPassword(SecureString sshPassword) {
        this.sshPassword = sshPassword;
        touch();
    }

    @Override
    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    @Override
    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
        touch();
    }

    @Override
    public boolean isUsePrivateKeyPassword() {
        return usePrivateKeyPassword;
    }

    @Override
    public void setUsePrivateKeyPassword(boolean usePrivateKeyPassword) {
        this.usePrivateKeyPassword = usePrivateKeyPassword;
        touch();
    }

    @Override
    public SecureString getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    @Override
    public void setPrivateKeyPassword(SecureString privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
        touch();
    }
}
