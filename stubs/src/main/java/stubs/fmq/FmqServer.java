/*
 * Stand-in for the FMQ message server, which cannot be had here. It speaks MQClient's frames: a
 * 4-byte big-endian length of header and body, the 392-byte header (byte 0 the kind; From, To and
 * ReqName at 8, 136 and 264, 128 bytes each, space padded), then the body, which it passes on
 * unchanged. It routes by header alone: LEARNING names a connection, HEART_BEAT is answered, DATA
 * and REQUEST go to the connection named in To that receives, and a REPLY goes back to the sender
 * of the REQUEST with its ReqName. Who receives follows the receive mode in LEARNING's byte 1:
 * Default and Balance clients of a name are active by arrival, the first live one receives and the
 * later ones stand by; Queue clients are each told they are active and receive in turn, ahead of
 * any Default one; Monitor clients take no part in that and get a copy of every DATA to the name.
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

import kr.tordetor.fmq.MQConfig.RcvMode;
import kr.tordetor.fmq.MsgKind;
import kr.tordetor.utils.StreamUtils;

import stubs.LoopbackServer;

public class FmqServer extends LoopbackServer {
    static final int HEADER_SIZE = 392;

    /** Live connections by learned name but Monitor ones; the first one is the active one. */
    private final Map<String, List<Conn>> names = new HashMap<>();
    /** Live Monitor connections by learned name. */
    private final Map<String, List<Conn>> monitors = new HashMap<>();
    /** The count of messages each name's Queue clients have had, for the next one's turn. */
    private final Map<String, Integer> turns = new HashMap<>();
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

    private void learn(Conn c, String name, RcvMode mode) {
        synchronized (names) {
            c.name = name;
            c.mode = mode;
            List<Conn> list = (mode == RcvMode.Monitor ? monitors : names).computeIfAbsent(name, k -> new ArrayList<>());
            list.add(c);
            if (mode != RcvMode.Monitor)
                c.send(header(mode == RcvMode.Queue || list.get(0) == c ? MsgKind.ACTIVE_STATE_TRUE : MsgKind.ACTIVE_STATE_FALSE), new byte[0]);
        }
    }

    private void forget(Conn c) {
        synchronized (names) {
            if (c.mode == RcvMode.Monitor) {
                monitors.get(c.name).remove(c);
                return;
            }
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

    /** The Queue client whose turn it is, else the active one. */
    private Conn receiver(String name) {
        synchronized (names) {
            List<Conn> list = names.get(name);
            if (list == null || list.isEmpty())
                return null;
            List<Conn> queue = list.stream().filter(c -> c.mode == RcvMode.Queue).toList();
            return queue.isEmpty() ? list.get(0) : queue.get(Math.floorMod(turns.merge(name, 1, Integer::sum), queue.size()));
        }
    }

    private List<Conn> monitors(String name) {
        synchronized (names) {
            return new ArrayList<>(monitors.getOrDefault(name, List.of()));
        }
    }

    private void route(Conn from, byte[] header, byte[] body) {
        MsgKind kind = MsgKind.fromByte(header[0]);
        switch (kind) {
            case LEARNING:
                RcvMode mode = RcvMode.fromByte(header[1]);
                learn(from, text(header, 8), mode == null ? RcvMode.Default : mode);
                break;
            case HEART_BEAT:
                from.send(header(MsgKind.HEART_BEAT_REP), new byte[0]);
                break;
            case REQUEST:
                requests.put(text(header, 264), from);
                // fall through: a request is delivered like data, but not copied to Monitor clients
            case DATA:
                Conn to = receiver(text(header, 136));
                if (to == null)
                    System.out.printf("FmqServer: no active '%s', %s from '%s' dropped%n", text(header, 136), kind, text(header, 8));
                else
                    to.send(header, body);
                if (kind == MsgKind.DATA)
                    monitors(text(header, 136)).forEach(m -> m.send(header, body));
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
        RcvMode mode;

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
