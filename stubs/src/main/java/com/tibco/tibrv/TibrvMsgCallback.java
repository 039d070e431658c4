/*
 * Stand-in for the TIBCO Rendezvous Java API, which no registry serves: only what InterWay calls.
 * Transports reach each other through the daemon stand-in stubs.tibrv.RvDaemon.
 */
package com.tibco.tibrv;

public interface TibrvMsgCallback {
    void onMsg(TibrvListener listener, TibrvMsg msg);
}
