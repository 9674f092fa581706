package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A MongoDB connection: its id, its name and its address. The driver's client is opened on
 * first use.
 */
public class Connection {

    private UUID id = UUID.randomUUID();
    private String name;
    private String uri;
    private ClientWrapper client;

    public Connection() {
    }

    public Connection(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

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
            client = new ClientWrapper(uri);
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

    @Override
    public String toString() {
        return getDisplayName();
    }
}
