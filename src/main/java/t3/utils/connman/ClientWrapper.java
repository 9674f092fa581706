package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

/**
 * The driver's client for one {@link Connection}.
 */
public class ClientWrapper {

    private final MongoClient client;

    ClientWrapper(String uri) {
        client = MongoClients.create(uri);
    }

    public MongoDatabase getDatabase(String name) {
        return client.getDatabase(name);
    }

    public List<String> listDatabaseNames() {
        return client.listDatabaseNames().into(new ArrayList<>());
    }

    public MongoClient getClient() {
        return client;
    }

    void close() {
        client.close();
    }
}
