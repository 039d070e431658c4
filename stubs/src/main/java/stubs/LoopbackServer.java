/*
 * Base of the stand-in servers: a TCP port on 127.0.0.1 whose connections are each served on a
 * daemon thread of their own. close() stops listening and ends every connection, one accepted
 * while it runs included.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import kr.tordetor.utils.StreamUtils;

public abstract class LoopbackServer {
    private final ServerSocket server;
    private final Set<Socket> sockets = new HashSet<>();
    private boolean closed;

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
                    synchronized (sockets) {
                        if (closed) {
                            StreamUtils.quietClose(s);
                            continue;
                        }
                        sockets.add(s);
                    }
                    daemon(getClass().getSimpleName() + "-" + s.getPort(), () -> {
                        try {
                            serve(s);
                        } finally {
                            synchronized (sockets) {
                                sockets.remove(s);
                            }
                        }
                    });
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
        synchronized (sockets) {
            closed = true;
            sockets.forEach(StreamUtils::quietClose);
        }
    }
}
