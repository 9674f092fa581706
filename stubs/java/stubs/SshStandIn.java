package stubs;

import java.io.IOException;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stand-in for the SSH server (a bastion host) that a connection's SSH tunnel goes through:
 * Apache MINA sshd's server on 127.0.0.1 that lets one user in with a password and allows port
 * forwarding; its host key is made anew at each start. Run with [port (default 2222)]
 * [user (default ops)] [password (default secret)]; tests start it in-process with port 0.
 */
public final class SshStandIn {

    private final SshServer server = SshServer.setUpDefaultServer();

    public SshStandIn(int port, String user, String password) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((name, given, session) -> user.equals(name) && password.equals(given));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SshStandIn standIn = new SshStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2222,
                args.length > 1 ? args[1] : "ops", args.length > 2 ? args[2] : "secret");
        System.out.println("SSH stand-in listening on 127.0.0.1:" + standIn.getPort());
        Thread.currentThread().join(); // the server's threads are daemons
    }
}
