/*
 * Stand-in for the TIBCO Rendezvous Java API, which no registry serves: only what InterWay calls.
 * Transports reach each other through the daemon stand-in stubs.tibrv.RvDaemon.
 */
package com.tibco.tibrv;

/** A daemon thread that runs the queue's callbacks one at a time. */
public class TibrvDispatcher extends Thread {
    private final TibrvQueue queue;

    public TibrvDispatcher(TibrvQueue queue) {
        this.queue = queue;
        setName("TibrvDispatcher");
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        for (;;) {
            try {
                queue.events.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
