/*
 * Stand-in for the FMQ message server, which cannot be had here. It speaks MQClient's frames: a
 * 4-byte big-endian length of header and body, the 392-byte header (byte 0 the kind; From, To and
 * ReqName at 8, 136 and 264, 128 bytes each, space padded), then the body, which it passes on
 * unchanged. It routes by header alone: LEARNING names a connection (the first live one under a
 * name is active, later ones stand by), HEART_BEAT is answered, DATA and REQUEST go to the active
 * connection named in To, and a REPLY goes back to the sender of the REQUEST with its ReqName.
 */
package stubs.fmq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.tordetor.fmq.MsgKind;
import kr.tordetor.utils.StreamUtils;

import stubs.LoopbackServer;

public class FmqServer extends LoopbackServer {
    static final int HEADER_SIZE = 392;

    /** Live connections by learned name; the first one is the active one. */
    private final Map<String, List<Conn>> names = new HashMap<>();
    /** REQUEST ReqName to the connection that sent it. */
    private final Map<String, Conn> requests = new ConcurrentHashMap<>();

    public FmqServer(int port) throws IOException {
        super(port);
        start();
    }

    @Override
    protected void serve(Socket socket) {
        try {
            new Conn(socket).serve();
        } catch (IOException e) {
            // gone before it was served
        }
    }

    private static String text(byte[] header, int offset) {
        return new String(header, offset, 128, StandardCharsets.UTF_8).trim();
    }

    private static byte[] header(MsgKind kind) {
        byte[] h = new byte[HEADER_SIZE];
        Arrays.fill(h, 8, HEADER_SIZE, (byte) ' ');
        h[0] = kind.toByte();
        return h;
    }

    private void learn(Conn c, String name) {
        synchronized (names) {
            c.name = name;
            List<Conn> list = names.computeIfAbsent(name, k -> new ArrayList<>());
            list.add(c);
            c.send(header(list.get(0) == c ? MsgKind.ACTIVE_STATE_TRUE : MsgKind.ACTIVE_STATE_FALSE), new byte[0]);
        }
    }

    private void forget(Conn c) {
        synchronized (names) {
            List<Conn> list = names.get(c.name);
            if (list == null)
                return;
            boolean wasActive = list.get(0) == c;
            list.remove(c);
            if (wasActive && !list.isEmpty())
                list.get(0).send(header(MsgKind.ACTIVE_STATE_TRUE), new byte[0]);
        }
        requests.values().removeIf(x -> x == c);
    }

    private Conn active(String name) {
        synchronized (names) {
            List<Conn> list = names.get(name);
            return list == null || list.isEmpty() ? null : list.get(0);
        }
    }

    private void route(Conn from, byte[] header, byte[] body) {
        MsgKind kind = MsgKind.fromByte(header[0]);
        switch (kind) {
            case LEARNING:
                learn(from, text(header, 8));
                break;
            case HEART_BEAT:
                from.send(header(MsgKind.HEART_BEAT_REP), new byte[0]);
                break;
            case REQUEST:
                requests.put(text(header, 264), from);
                // fall through: a request is delivered like data
            case DATA:
                Conn to = active(text(header, 136));
                if (to == null)
                    System.out.printf("FmqServer: no active '%s', %s from '%s' dropped%n", text(header, 136), kind, text(header, 8));
                else
                    to.send(header, body);
                break;
            case REPLY:
                Conn requester = requests.remove(text(header, 264));
                if (requester == null)
                    System.out.printf("FmqServer: no request '%s', reply dropped%n", text(header, 264));
                else
                    requester.send(header, body);
                break;
            case REMOVE_REQ:
                requests.remove(text(header, 264));
                break;
            default:
                System.out.printf("FmqServer: kind %s ignored%n", kind);
        }
    }

    private class Conn {
        final Socket socket;
        final DataOutputStream out;
        String name = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void serve() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                for (;;) {
                    int length = in.readInt();
                    byte[] header = new byte[HEADER_SIZE];
                    in.readFully(header);
                    byte[] body = new byte[length - HEADER_SIZE];
                    in.readFully(body);
                    route(this, header, body);
                }
            } catch (IOException | RuntimeException e) {
                // client gone or bad frame: the connection ends
            } finally {
                close();
                forget(this);
            }
        }

        synchronized void send(byte[] header, byte[] body) {
            try {
                out.writeInt(header.length + body.length);
                out.write(header);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            StreamUtils.quietClose(socket);
        }
    }

    public static void main(String[] args) throws Exception {
        FmqServer s = new FmqServer(args.length > 0 ? Integer.parseInt(args[0]) : 7542);
        System.out.println("FMQ server stand-in on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }
}
