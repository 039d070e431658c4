/*
 * Stand-in for the TIBCO Rendezvous Java API, which no registry serves: only what InterWay calls.
 * Transports reach each other through the daemon stand-in stubs.tibrv.RvDaemon.
 */
package com.tibco.tibrv;

public class TibrvMsgField {
    public final String name;
    public final Object data;

    TibrvMsgField(String name, Object data) {
        this.name = name;
        this.data = data;
    }
}
