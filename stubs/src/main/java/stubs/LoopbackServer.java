/*
 * Base of the stand-in servers: a TCP port on 127.0.0.1 whose connections are each served on a
 * daemon thread of their own. close() stops listening and ends every connection; once it returns,
 * the port takes no connection and can be bound again.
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
    private Thread acceptor;

    protected LoopbackServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Starts accepting; subclasses call it once their own fields are set. */
    protected void start() {
        acceptor = daemon(getClass().getSimpleName(), () -> {
            try {
                for (;;) {
                    Socket s = server.accept();
                    synchronized (sockets) {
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

    private static Thread daemon(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Serves one connection until it ends. */
    protected abstract void serve(Socket socket);

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * The listening socket is gone only when the accepting thread has left accept, which may yet
     * hand it a connection: so that thread is awaited before the connections are ended.
     */
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (sockets) {
            sockets.forEach(StreamUtils::quietClose);
        }
    }
}
