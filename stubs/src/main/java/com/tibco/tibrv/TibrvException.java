/*
 * Stand-in for the TIBCO Rendezvous Java API, which no registry serves: only what InterWay calls.
 * Transports reach each other through the daemon stand-in stubs.tibrv.RvDaemon.
 */
package com.tibco.tibrv;

public class TibrvException extends Exception {
    private static final long serialVersionUID = 1L;

    public TibrvException(String message, Throwable cause) {
        super(message, cause);
    }
}
