package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import t3.model.Entry;
import t3.utils.cert.CertUsage;
import t3.utils.security.secret.SecureString;
import t3.utils.ssh.SshProfile;

/**
 * A MongoDB connection: its id, its name, its address and its SSL and SSH settings. The driver's
 * client is opened on first use, and closed when the settings change.
 */
public class Connection extends Entry {

    private UUID id = UUID.randomUUID();
    private String name;
    private String uri;
    private ClientWrapper client;
    private UUID projectId;
    private boolean root;
    private boolean readOnly;
    private boolean defaultReadOnly;
    private boolean autoConnect;
    private boolean useSsl;
    private CertUsage certUsage;
    private String rootCaPath;
    private String clientCertPath;
    private boolean useClientCertPassword;
    private SecureString clientCertPassword = new SecureString();
    private boolean allowInvalidHostnames;
    private String sniHost;
    private String tlsVersion;
    private SshProfile sshProfile = new SshProfile();
    private final List<Runnable> listeners = new ArrayList<>();
    private t3.utils.connman.version.ServerVersion serverVersion;

    public Connection() {
    }

    public Connection(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name != null && !name.isEmpty() ? name : uri;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public synchronized ClientWrapper getClient() {
        if (client == null) {
            client = new ClientWrapper(this);
        }
        return client;
    }

    /**
     * The names of the server's databases, sorted.
     */
    public List<String> getDatabases() {
        List<String> names = getClient().listDatabaseNames();
        names.sort(null);
        return names;
    }

    /**
     * The names of a database's collections and views, sorted.
     */
    public List<String> getCollectionNames(String database) {
        List<String> names = getClient().getDatabase(database).listCollectionNames()
                .into(new ArrayList<>());
        names.sort(null);
        return names;
    }

    public synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /** The Access Manager group (project) that shares this connection, or null. */
    public UUID getProjectId() {
        return projectId;
    }

    public void setProjectId(UUID projectId) {
        this.projectId = projectId;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setDefaultReadOnly(boolean defaultReadOnly) {
        this.defaultReadOnly = defaultReadOnly;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public CertUsage getCertUsage() {
        return certUsage;
    }

    public void setCertUsage(CertUsage certUsage) {
        this.certUsage = certUsage;
    }

    public String getRootCaPath() {
        return rootCaPath;
    }

    public void setRootCaPath(String rootCaPath) {
        this.rootCaPath = rootCaPath;
    }

    public String getClientCertPath() {
        return clientCertPath;
    }

    public void setClientCertPath(String clientCertPath) {
        this.clientCertPath = clientCertPath;
    }

    public boolean isUseClientCertPassword() {
        return useClientCertPassword;
    }

    public void setUseClientCertPassword(boolean useClientCertPassword) {
        this.useClientCertPassword = useClientCertPassword;
    }

    public SecureString getClientCertPassword() {
        return clientCertPassword;
    }

    public void setClientCertPassword(SecureString clientCertPassword, boolean notify) {
        this.clientCertPassword = clientCertPassword;
        if (notify) {
            notifyChanged();
        }
    }

    public boolean isAllowInvalidHostnames() {
        return allowInvalidHostnames;
    }

    public void setAllowInvalidHostnames(boolean allowInvalidHostnames) {
        this.allowInvalidHostnames = allowInvalidHostnames;
    }

    public String getSniHost() {
        return sniHost;
    }

    public void setSniHost(String sniHost) {
        this.sniHost = sniHost;
    }

    /** The TLS protocol name, such as "TLSv1.2", or null for the default. */
    public String getTlsVersion() {
        return tlsVersion;
    }

    public void setTlsVersion(String tlsVersion) {
        this.tlsVersion = tlsVersion;
    }

    public SshProfile getSshProfile() {
        return sshProfile;
    }

    /** A change of the profile counts as a change of this connection. */
    public void setSshProfile(SshProfile sshProfile) {
        this.sshProfile = sshProfile;
        sshProfile.addChangeListener(this::notifyChanged);
        notifyChanged();
    }

    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    /** Closes the open client, so that the next use opens one with the new settings, and tells the listeners. */
    public void notifyChanged() {
        close();
        listeners.forEach(Runnable::run);
    }

    /**
     * Lists the database's collections in the background; the callback gets null when that
     * worked, or the failure.
     */
    public void listCollections(String database, java.util.function.Consumer<Throwable> callback) {
        app.utils.concurrent.BackgroundExecutors.immediatePool.execute(() -> {
            try {
                getClient().getDatabase(database).listCollectionNames().first();
            } catch (RuntimeException e) {
                callback.accept(e);
                return;
            }
            callback.accept(null);
        });
    }

    /**
     * The names of the database's collections, sorted, with or without the system collections
     * and the views.
     */
    public List<String> getCollectionNames(String database, boolean includeSystem, boolean includeViews) {
        List<String> names = new ArrayList<>();
        for (org.bson.Document info : getClient().getDatabase(database).listCollections()) {
            String name = info.getString("name");
            if ((includeSystem || !name.startsWith("system.")) && (includeViews || !"view".equals(info.getString("type")))) {
                names.add(name);
            }
        }
        names.sort(null);
        return names;
    }

    /** The connection's name and hosts, without credentials, for reports. */
    public String getDescriptor() {
        return (name != null && !name.isEmpty() ? name + " " : "") + new com.mongodb.ConnectionString(uri).getHosts();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    /** The server's version, from its buildInfo, asked once. */
    public synchronized t3.utils.connman.version.ServerVersion getServerVersion() {
        if (serverVersion == null) {
            org.bson.Document info = getClient().getDatabase("admin").runCommand(new org.bson.Document("buildInfo", 1));
            serverVersion = t3.utils.connman.version.ServerVersion.parse(info.getString("version"));
        }
        return serverVersion;
    }

    /** True if the server's version is the given one or later. */
    public boolean supportsVersion(t3.utils.connman.version.ServerVersion version) {
        return !getServerVersion().isBefore(version);
    }

    /** True if the server takes collations, which came with the given version. */
    public boolean supportsCollation(t3.utils.connman.version.ServerVersion version) {
        return supportsVersion(version);
    }
}
