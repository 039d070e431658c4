/*
 * Base of the stand-in servers: a TCP port on 127.0.0.1 whose connections are each served on a
 * daemon thread of their own.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer {
    private final ServerSocket server;

    protected LoopbackServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Starts accepting; subclasses call it once their own fields are set. */
    protected void start() {
        daemon(getClass().getSimpleName(), () -> {
            try {
                for (;;) {
                    Socket s = server.accept();
                    daemon(getClass().getSimpleName() + "-" + s.getPort(), () -> serve(s));
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    private static void daemon(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    /** Serves one connection until it ends. */
    protected abstract void serve(Socket socket);

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }
}
