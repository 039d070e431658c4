/*
 * Stand-in for the TIBCO Rendezvous Java API, which no registry serves: only what InterWay calls.
 * Transports reach each other through the daemon stand-in stubs.tibrv.RvDaemon.
 */
package com.tibco.tibrv;

public class Tibrv {

    private Tibrv() {
    }

    /** Nothing to set up here: transports open their own daemon connection. */
    public static void open(int version) throws TibrvException {
    }
}
