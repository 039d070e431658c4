/*
 * Stand-in for the Rendezvous daemon: a TCP server that passes every frame a transport sends to
 * every connected transport, the sender included. Frames are a 4-byte big-endian length and the
 * bytes that follow; their content is the com.tibco.tibrv stand-in's business.
 */
package stubs.tibrv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.LoopbackServer;

public class RvDaemon extends LoopbackServer {
    private final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();

    public RvDaemon(int port) throws IOException {
        super(port);
        start();
    }

    @Override
    protected void serve(Socket s) {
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
