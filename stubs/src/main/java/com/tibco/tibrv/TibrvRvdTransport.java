/*
 * Stand-in for the TIBCO Rendezvous Java API, which no registry serves: only what InterWay calls.
 * Transports reach each other through the daemon stand-in stubs.tibrv.RvDaemon.
 */
package com.tibco.tibrv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Connects to the daemon named by daemon ("tcp:host:port" or "tcp:port", host 127.0.0.1 by
 * default). Each message travels as a 4-byte big-endian length and a UTF-8 JSON object with the
 * send subject, reply subject and fields; the daemon passes it to every transport, and each hands
 * it to its listeners.
 */
public class TibrvRvdTransport {
    private static final ObjectMapper JSON = new ObjectMapper();
    final List<TibrvListener> listeners = new CopyOnWriteArrayList<>();
    private final Socket socket;
    private final DataOutputStream out;
    private String description = "";

    public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException {
        String[] parts = daemon.replaceFirst("^tcp:", "").split(":");
        String host = parts.length > 1 ? parts[0] : "127.0.0.1";
        try {
            socket = new Socket(host, Integer.parseInt(parts[parts.length - 1]));
            out = new DataOutputStream(socket.getOutputStream());
        } catch (IOException | NumberFormatException e) {
            throw new TibrvException("daemon " + daemon + " not reached: " + e.getMessage(), e);
        }
        Thread reader = new Thread(this::read, "TibrvRvdTransport");
        reader.setDaemon(true);
        reader.start();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void send(TibrvMsg msg) throws TibrvException {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("send", msg.getSendSubject());
        frame.put("reply", msg.getReplySubject());
        frame.put("fields", msg.fields);
        try {
            byte[] bs = JSON.writeValueAsBytes(frame);
            synchronized (out) {
                out.writeInt(bs.length);
                out.write(bs);
                out.flush();
            }
        } catch (IOException e) {
            throw new TibrvException("send failed: " + e.getMessage(), e);
        }
    }

    public void destroy() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private void read() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            for (;;) {
                byte[] bs = new byte[in.readInt()];
                in.readFully(bs);
                Map<String, Object> frame = JSON.readValue(bs, new TypeReference<LinkedHashMap<String, Object>>() {});
                TibrvMsg msg = new TibrvMsg();
                msg.setSendSubject((String) frame.get("send"));
                msg.setReplySubject((String) frame.get("reply"));
                ((Map<String, Object>) frame.get("fields")).forEach(msg::add);
                listeners.forEach(x -> x.deliver(msg));
            }
        } catch (IOException e) {
            // the daemon or this transport closed the connection
        }
    }
}
