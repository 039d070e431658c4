/*
 * Stand-in for the TIBCO Rendezvous Java API, which no registry serves: only what InterWay calls.
 * Transports reach each other through the daemon stand-in stubs.tibrv.RvDaemon.
 */
package com.tibco.tibrv;

/** Puts every message whose send subject is its subject on its queue. */
public class TibrvListener {
    private final TibrvQueue queue;
    private final TibrvMsgCallback callback;
    private final String subject;

    public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvRvdTransport transport, String subject,
            Object closure) {
        this.queue = queue;
        this.callback = callback;
        this.subject = subject;
        transport.listeners.add(this);
    }

    public String getSubject() {
        return subject;
    }

    void deliver(TibrvMsg msg) {
        if (subject.equals(msg.getSendSubject()))
            queue.events.add(() -> callback.onMsg(this, msg));
    }
}
