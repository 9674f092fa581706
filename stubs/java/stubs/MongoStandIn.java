package stubs;

import java.net.InetSocketAddress;

import de.bwaldvogel.mongo.MongoServer;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Stand-in for a MongoDB server: mongo-java-server's in-memory backend, bound to 127.0.0.1. Like a
 * server started without TLS, it closes a connection whose first bytes are a TLS handshake record.
 * Run with the port as the only argument (default 27017); tests start it in-process with port 0
 * (a free port).
 */
public final class MongoStandIn {

    private final MongoServer server = new MongoServer(IndexCommands.wrap(new CommandBackend()));
    private final InetSocketAddress address;

    public MongoStandIn(int port) {
        server.bind("127.0.0.1", port);
        address = server.getLocalAddress();
        try {
            java.lang.reflect.Field listening = MongoServer.class.getDeclaredField("channel");
            listening.setAccessible(true);
            ((Channel) listening.get(server)).pipeline().addFirst(new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext context, Object accepted) {
                    ((Channel) accepted).pipeline().addFirst(new TlsRefusal());
                    context.fireChannelRead(accepted);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the connection if it starts with a TLS ClientHello record (content type 0x16, version
     * 3.1 to 3.4, handshake type 1), which no MongoDB message of a new connection starts with; else steps aside.
     */
    private static final class TlsRefusal extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext context, Object message) {
            ByteBuf bytes = (ByteBuf) message;
            context.pipeline().remove(this);
            if (bytes.readableBytes() >= 6 && bytes.getByte(0) == 0x16 && bytes.getByte(1) == 3 && bytes.getByte(2) >= 1
                    && bytes.getByte(2) <= 4 && bytes.getByte(5) == 1) {
                bytes.release();
                context.close();
            } else {
                context.fireChannelRead(message);
            }
        }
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
