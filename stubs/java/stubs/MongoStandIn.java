package stubs;

import java.net.InetSocketAddress;

import de.bwaldvogel.mongo.MongoServer;

/**
 * Stand-in for a MongoDB server: mongo-java-server's in-memory backend, bound to 127.0.0.1.
 * Run with the port as the only argument (default 27017); tests start it in-process with port 0
 * (a free port).
 */
public final class MongoStandIn {

    private final MongoServer server = new MongoServer(IndexCommands.wrap(new CommandBackend()));
    private final InetSocketAddress address;

    public MongoStandIn(int port) {
        server.bind("127.0.0.1", port);
        address = server.getLocalAddress();
    }

    /** The connection string of this server. */
    public String getUri() {
        return "mongodb://127.0.0.1:" + address.getPort();
    }

    public void stop() {
        server.shutdownNow();
    }

    public static void main(String[] args) {
        MongoStandIn standIn = new MongoStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in listening on " + standIn.getUri());
    }
}
