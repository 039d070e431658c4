/*
 * Stand-in for a Keyence PLC, a device that cannot be had here. It answers the binary MC-protocol
 * (3E) frames that KncConnector sends: batch reads and writes in bit units (two bits to a byte,
 * 0x10 the first, 0x01 the second) and in word units (two bytes each, little-endian). Bit and word
 * memory are kept per device code, start at zero and hold what was written.
 */
package stubs.plc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.LoopbackServer;

public class KeyencePlc extends LoopbackServer {
    private static final byte[] REPLY_HEAD = { (byte) 0xD0, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, 0x03, 0x00 };
    /** device code << 24 | address */
    private final Map<Integer, Boolean> bits = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> words = new ConcurrentHashMap<>();
    private final AtomicInteger reads = new AtomicInteger();

    public KeyencePlc(int port) throws IOException {
        super(port);
        start();
    }

    /** The word at address of the device, as the 16-bit value the PLC holds. */
    public int word(int deviceCode, int address) {
        return words.getOrDefault(deviceCode << 24 | address, 0);
    }

    /** The read requests answered so far. */
    public int reads() {
        return reads.get();
    }

    private static int le(byte[] bs, int pos, int count) {
        int v = 0;
        for (int i = count - 1; i >= 0; i--)
            v = v << 8 | (bs[pos + i] & 0xff);
        return v;
    }

    @Override
    protected void serve(Socket s) {
        try (s; DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            for (;;) {
                byte[] head = new byte[9];
                in.readFully(head);
                byte[] req = new byte[le(head, 7, 2)];
                in.readFully(req);
                // timer 0-1, command 2-3, subcommand 4-5, address 6-8, device 9, count 10-11, data
                boolean write = req[3] == 0x14, bitUnits = req[4] == 0x01;
                int key = (req[9] & 0xff) << 24 | le(req, 6, 3), count = le(req, 10, 2);
                byte[] data = bitUnits ? new byte[(count + 1) / 2] : new byte[count * 2];
                for (int i = 0; i < count; i++) {
                    if (bitUnits && write)
                        bits.put(key + i, (req[12 + i / 2] & (i % 2 == 0 ? 0x10 : 0x01)) != 0);
                    else if (bitUnits)
                        data[i / 2] |= bits.getOrDefault(key + i, false) ? (i % 2 == 0 ? 0x10 : 0x01) : 0;
                    else if (write)
                        words.put(key + i, le(req, 12 + i * 2, 2));
                    else {
                        int w = words.getOrDefault(key + i, 0);
                        data[i * 2] = (byte) w;
                        data[i * 2 + 1] = (byte) (w >> 8);
                    }
                }
                if (!write)
                    reads.incrementAndGet();
                int length = write ? 0 : data.length;
                out.write(REPLY_HEAD);
                out.write(new byte[] { (byte) (length + 2), (byte) ((length + 2) >> 8), 0, 0 });
                out.write(data, 0, length);
                out.flush();
            }
        } catch (IOException e) {
            // connector gone
        }
    }

    public static void main(String[] args) throws Exception {
        KeyencePlc plc = new KeyencePlc(args.length > 0 ? Integer.parseInt(args[0]) : 8501);
        System.out.println("Keyence PLC stand-in on 127.0.0.1:" + plc.getPort());
        Thread.currentThread().join();
    }
}
