/*
 * Stand-in for the TIBCO Rendezvous Java API, which no registry serves: only what InterWay calls.
 * Transports reach each other through the daemon stand-in stubs.tibrv.RvDaemon.
 */
package com.tibco.tibrv;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Holds the listener callbacks that a dispatcher runs. */
public class TibrvQueue {
    final BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
}
