/*
 * Stand-in for the Rendezvous daemon: a TCP server that passes every frame a transport sends to
 * every connected transport, the sender included. Frames are a 4-byte big-endian length and the
 * bytes that follow; their content is the com.tibco.tibrv stand-in's business.
 */
package stubs.tibrv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RvDaemon {
    private final ServerSocket server;
    private final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();

    public RvDaemon(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "RvDaemon");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        try {
            for (;;) {
                Socket s = server.accept();
                Thread t = new Thread(() -> relay(s), "RvDaemon-" + s.getPort());
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void relay(Socket s) {
        DataOutputStream out = null;
        try (s; DataInputStream in = new DataInputStream(s.getInputStream())) {
            out = new DataOutputStream(s.getOutputStream());
            clients.add(out);
            for (;;) {
                byte[] bs = new byte[in.readInt()];
                in.readFully(bs);
                for (DataOutputStream c : clients) {
                    try {
                        synchronized (c) {
                            c.writeInt(bs.length);
                            c.write(bs);
                            c.flush();
                        }
                    } catch (IOException e) {
                        clients.remove(c);
                    }
                }
            }
        } catch (IOException e) {
            // transport gone
        } finally {
            clients.remove(out);
        }
    }

    public static void main(String[] args) throws Exception {
        RvDaemon d = new RvDaemon(args.length > 0 ? Integer.parseInt(args[0]) : 7500);
        System.out.println("Rendezvous daemon stand-in on 127.0.0.1:" + d.getPort());
        Thread.currentThread().join();
    }
}
