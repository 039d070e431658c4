/*
 * Runs an HSMS link over one TCP connection with four threads started by connect: a reader that
 * connects or listens, frames and routes incoming messages; a sender that writes queued messages;
 * a linktest thread; and a pump that hands queued events to the HsmsListener one at a time. Data
 * primaries with the W bit start a T3 timer keyed by system byte. A reply with that system byte
 * stops the timer, and either wakes a reqReply caller waiting on a ReqLock condition or goes to
 * the listener. The listener must be set before connect, and connect fails until disconnect has
 * cleared inited.
 */
package kr.tordetor.hsms;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kr.tordetor.Thread8;
import kr.tordetor.concurrent.BoundQueue;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.concurrent.Lockable;
import kr.tordetor.hsms.format.SFMessage;
import kr.tordetor.logging.Logger;
import kr.tordetor.quartz.TimerListener;
import kr.tordetor.quartz.TimerTemplate;
import kr.tordetor.socket.TcpConnector;
import kr.tordetor.socket.TcpLogListener;
import kr.tordetor.socket.TcpUtils;
import kr.tordetor.utils.Assert;

public class HsmsManager {

  private static Logger logger = Logger.getLogger();
  /**
   * Must be set before connect, which asserts it; the pump thread and disconnect call it.
   */
  private HsmsListener listener;

  /**
   * Events for the pump thread, queued by the reader, sender, T3 timer, TCP log hook and
   * disconnect, and delivered in queue order.
   */
  private BoundQueue<HsmsQo> qEvent = new BoundQueue<HsmsQo>();
  /**
   * Only send fills this queue; task_send drains it in order, so messages are written in the order
   * send was called.
   */
  private BoundQueue<SFMessage> qSend = new BoundQueue<SFMessage>();

  /**
   * The sender, reader and linktest loops run while this is true; connect sets it and disconnect
   * clears it.
   */
  boolean inited;

  /**
   * Holds the sender, reader and linktest threads; the pump thread is kept out so that
   * disconnect's interrupts leave it running until it reaches the stop marker.
   */
  ThreadGroup thgroup = new ThreadGroup("hsms");
  /**
   * Signalled for every received frame; task_link waits on it, so any incoming traffic postpones
   * the next linktest.
   */
  Lockable lockLQ = new Lockable();

  private HsmsMsgLib hsmsMsgLib = new HsmsMsgLib();

  /**
   * Timers are keyed by the message's system byte, so a received message with the same system byte
   * can stop the timer.
   */
  private TimerTemplate<Long, SFMessage> t3Timer = new TimerTemplate<Long, SFMessage>("HT3@" + hashCode());

  private HsmsConfig config = new HsmsConfig();

  /**
   * Control system bytes start at 1073741825, while data system bytes count up from 1 and are
   * reset on each lost connection, so the two series stay apart unless over a billion data
   * primaries go out on one connection.
   */
  private static final long FIRST_CTRL_SYSTEMBYTE = 1024 * 1024 * 1024 + 1;
  /**
   * Next system byte for a data primary; _onTcpDiscontd resets it to 1.
   */
  AtomicLong sysbyte = new AtomicLong(1);

  /**
   * Next system byte for a select or linktest request; it is never reset.
   */
  private AtomicLong ctrlSysbyte = new AtomicLong(FIRST_CTRL_SYSTEMBYTE);

  private volatile TcpConnector tcp = new TcpConnector();

  /**
   * Connector log lines go through the pump, so the listener receives them in order with the other
   * events.
   */
  TcpLogListener tcpLog = new TcpLogListener() {

    @Override
    public void onLog(String s) {
      qEvent.enqueue(new HsmsQoLog(s));
    }
  };
  /**
   * True makes the reader connect out and send the select request; false makes it listen and wait
   * for the peer's select.
   */
  private boolean active = true;

  public HsmsManager() {

    // The timer's thread only queues the event; the listener hears of the expiry on the pump
    // thread.
    t3Timer.addTimerListeners(new TimerListener<Long, SFMessage>() {

      @Override
      public void onTimeout(Long id, SFMessage attachment) {
        qEvent.enqueue(new HsmsQoT3(attachment));
      }
    });
  }

  private HsmsMsgLib getMsgLib() {
    return hsmsMsgLib;
  }

  public HsmsConfig getConfig() {
    return config;
  }

  public void setConfig(final HsmsConfig config) {
    this.config = config;
  }

  /**
   * Stamps the current config ID on the payload just before delivery, so each callback sees the ID
   * in use at that moment.
   */
  private SFMessage chgMsgID(HsmsQo qo) {
    SFMessage msg = (SFMessage) qo.getPayload();
    msg.setId(getConfig().getID());
    return msg;
  }

  private HsmsListener getListener() {
    return this.listener;
  }

  public void setHsmsListener(HsmsListener listener) {
    this.listener = listener;
  }

  /**
   * Clears the library first, so loading a second file replaces the definitions instead of merging
   * with them.
   */
  public void readMsgLibrary(final String path) {
    getMsgLib().clearMsgs();
    getMsgLib().readDefinedMsg(path);
    logger.i("ID:%s path:%s readMsgLibrary", getConfig().getID(), path);
  }

  public synchronized void connect() {
    connect(true);
  }

  public synchronized void connect(boolean active) {
    this.active = active;
    Assert.isFalse(inited, "%s already running", getConfig().getID());
    Assert.notNull(getListener(), "%s HsmsListener not set", getConfig().getID());

    inited = true;

    // The pump is started first, and outside the thread group, so that it can deliver events
    // queued while the other workers start or stop.
    Thread8.platform().name("HQ@"+getConfig().getID()).start(this::task_pump);

    Thread8.platform().group(thgroup).name("HW@"+ getConfig().getID()).start(this::task_send);

    Thread8.platform().group(thgroup).name("HR@"+ getConfig().getID()).start(this::task_read);

    Thread8.platform().group(thgroup).name("HL@"+ getConfig().getID()).start(this::task_link);
  }

  public boolean isConnected() {
    return tcp.isConnected();
  }

  /**
   * Clearing inited ends the worker loops, and disconnect waits for them to end, so a following
   * connect does not run beside them. The stop marker is queued after the log line so the log
   * line is still delivered. onHsmsDiscontd is called here on the caller's thread, not on the
   * pump.
   */
  public synchronized void disconnect() {
    inited = false;

    _queueLog("DISCONNECT REQUEST " + getConfig().getID());
    tcp.close();

    thgroup.interrupt();
    // The read thread may yet open a socket that tcp.close() above missed, so the socket is
    // closed, and the workers interrupted, again until they have ended.
    Thread[] workers = new Thread[thgroup.activeCount()];
    thgroup.enumerate(workers);
    try {
      for (Thread t : workers)
        while (t != null && t.isAlive()) {
          tcp.close();
          t.interrupt();
          t.join(100);
        }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    qEvent.enqueue(new HsmsQoSleep());

    t3Timer.stopAll();
    getListener().onHsmsDiscontd(getConfig());
  }

  public SFMessage getMessage(String name) {
    return getMsgLib().getMsg(name);
  }

  /**
   * Closes only the socket, while inited stays true, so the reader's loop goes on and
   * reestablishes the link.
   */
  public void reconnect() {
    TcpUtils.quietClose(tcp.getSocket());
  }

  // synchronized wait msg

  private ReentrantLock reqWaitLock = new ReentrantLock();
  /**
   * reqReply waiters keyed by the request's system byte; the reader looks here to decide whether a
   * secondary is a synchronous reply.
   */
  private Map<Long, ReqLock> mapReQ = new ConcurrentHashMap<Long, ReqLock>(64);

  /**
   * Sends a W-bit primary and blocks up to millis milliseconds for its reply, returning it stamped
   * with the config ID, or null on timeout or interrupt. For example, with millis 5000 and no
   * reply, await returns false after 5 s and null comes back.
   */
  public SFMessage reqReply(SFMessage msg, int millis) {
    try {
      Assert.isFalse(msg.isSecondary(), "reqReply only primary %s", msg.logHeader());
      Assert.isTrue(msg.isWbit(), "reqReply need wbit %s", msg.logHeader());

      // The caller holds this lock from before registration until await releases it, and the
      // reader needs the same lock to signal, so the signal cannot arrive before the wait has
      // begun.
      Assert.isTrue(reqWaitLock.tryLock(60000, TimeUnit.MILLISECONDS), "Lock acquire fail");

      // Each request gets its own condition on the shared lock, so a signal wakes only the caller
      // waiting for that system byte.
      ReqLock req = new ReqLock(reqWaitLock);
      Condition condition = req.getCondition();

      // Registered before send, so a reply read at once finds its waiter; a primary without a
      // system byte gets here the one send would give it.
      if (msg.getSystembyte() < 1) {
        msg.setSystembyte(sysbyte.getAndIncrement());
      }
      mapReQ.put(msg.getSystembyte(), req);

      send(msg);

      // Releases reqWaitLock while waiting and holds it again on return.
      boolean waked = condition.await(millis, TimeUnit.MILLISECONDS);

      // The reader has stored the reply in the ReqLock before signalling, so the message is read
      // from the same map entry.
      SFMessage rsp = waked ? mapReQ.get(msg.getSystembyte()).getMsg() : null;
      if (waked) {
        rsp.setId(getConfig().getID());
      }
      return rsp;
    } catch (InterruptedException e) {
      logger.w(e.getMessage());

      return null;
    } finally {
      // The check covers a failed tryLock, in which case the lock was never taken.
      if (reqWaitLock.isHeldByCurrentThread()) {
        reqWaitLock.unlock();
      }

      // Removing the entry makes a late reply fail the synchronous check, so it is delivered to
      // the listener like any other message.
      mapReQ.remove(msg.getSystembyte());
    }
  }

  /**
   * Fills in routing fields and queues the message; the write happens later on the sender thread,
   * and a message dequeued while the link is down is dropped with a warning. Responses keep the
   * system byte they arrived with, since select and linktest responses are clones of the request.
   */
  public void send(SFMessage msg) {
    if (msg.isControlMessage()) {
      // select request or linktest request
      if (msg.getStype()==1 || msg.getStype()==5) {
        msg.setSystembyte(ctrlSysbyte.getAndIncrement());
      }
    } else
    {
      // A device ID below 1 means unset and is replaced by the configured one.
      if (msg.getDeviceId() < 1) {
        msg.setDeviceId(config.getDeviceID());
      }

      // Secondaries keep the system byte of the request they answer; only a primary without one
      // takes the next number.
      if (!msg.isSecondary() && msg.getSystembyte() < 1) {
        msg.setSystembyte(sysbyte.getAndIncrement());
      }
    }

    // Messages are written to the socket only by task_send.
    qSend.enqueue(msg);
  }

  /**
   * Runs on the reader thread. Control messages are answered or reported and go no further; data
   * messages are matched against the library and then go to a reqReply waiter, or to the pump
   * followed by any auto-reply.
   */
  private void _onMessageRecd(SFMessage recd) {
    lockLQ.signal();

    if (recd.isControlMessage()) {
      _queueLog(recd.logFormat());

      if (recd.isHsmsSelectReqMessage()) {
        SFMessage rep = (SFMessage) recd.clone();
        // select response
        rep.setStype(2);
        send(rep);

        qEvent.enqueue(new HsmsQoComm());
      } else if (recd.isHsmsSelectRspMessage()) {
        qEvent.enqueue(new HsmsQoComm());
      } else if (recd.isHsmsLinkReqMessage()) {
        SFMessage rep = (SFMessage) recd.clone();
        // linktest response
        rep.setStype(6);
        send(rep);
      } else if (recd.isHsmsLinkRspMessage()) {
        // logged above with every control message
      } else {
        logger.w(recd.logFormat());
      }
      return;
    }
    // Stops the T3 timer for any data message with this system byte, whether primary or secondary.
    t3Timer.stop(recd.getSystembyte());

    recd.decoding();

    // Collects the definitions for this stream/function that were tried and did not match, and is
    // attached to the message for the listener.
    List<SFMessage> compList = new CopyOnWriteArrayList<SFMessage>();
    boolean well = getMsgLib().findWellKnownMsg(recd, compList);
    recd.setCompList(compList);

    // A secondary whose system byte has a waiting reqReply caller goes to that caller instead of
    // the listener.
    boolean syncRsp = recd.isSecondary() && mapReQ.containsKey(recd.getSystembyte());
    if (syncRsp) {
      ReqLock req = mapReQ.get(recd.getSystembyte());
      // The entry can be removed by a timed-out caller or by a lost connection between the check
      // above and this lookup.
      Assert.notNull(req, "req %s already or confused subject name", recd.logHeader());

      req.setMsg(recd);

      Condition cond = req.getCondition();

      if (null == cond) {
        logger.w("Unknown condition %s", recd.logHeader());
        return;
      }
      try {
        // Taking the lock means the waiter is inside await, so the signal cannot be missed.
        Assert.isTrue(reqWaitLock.tryLock(60000, TimeUnit.MILLISECONDS), "Lock Acquire fail");
      } catch (InterruptedException e) {
        // The waiter is still woken: the lock is taken without a time limit and the interrupt
        // kept.
        logger.e(e);
        reqWaitLock.lock();
        Thread.currentThread().interrupt();
      }

      cond.signal();

      if (reqWaitLock.isHeldByCurrentThread()) {
        reqWaitLock.unlock();
      }

      // A synchronous reply is neither queued for the listener nor auto-replied.
      return;
    }

    // A device ID mismatch sets code 1 over whatever code the library match set, and the message
    // is delivered as unknown.
    if (recd.getDeviceId() != getConfig().getDeviceID()) {
      recd.setUnkCode(1);

      String log = String.format("Mismatch DeviceID %s", recd.logFormat());
      _queueLog(log);
      logger.w(log);

      qEvent.enqueue(new HsmsQoRecdUnk(recd));
    }
    else if (well || recd.isAbortMessage()) {
      // Abort messages count as known even without a matching definition.
      qEvent.enqueue(new HsmsQoRecd(recd));
    }
    else
    {
      qEvent.enqueue(new HsmsQoRecdUnk(recd));
    }

    // Runs after every routing outcome, including a device ID mismatch.
    autoRepMsg(recd);
  }

  /**
   * Answers only primaries with the W bit whose reply stream/function has an autoreply definition;
   * the clone carries the request's system byte.
   */
  private void autoRepMsg(SFMessage recd) {
    if (!recd.isSecondary() && recd.isWbit()) {
      if (!getMsgLib().hasAutoReply(recd))
        return;

      send(getMsgLib().getAutoReplyCloneMsg(recd));
      return;
    }
  }

  /**
   * Both sides take the socket timeout. Only the active side opens with a select request; the
   * passive side waits for the peer's.
   */
  private void _onTcpContd() {
    tcp.setTimeout(getConfig().getSckTimeout());

    if(!active)
      return;

    SFMessage msg = new SFMessage();
    // select request
    msg.setStype(1);
    send(msg);
  }

  private void _queueLog(String log) {
    qEvent.enqueue(new HsmsQoLog(log));
  }

  private void _queueSent(SFMessage msg) {
    qEvent.enqueue(new HsmsQoSent(msg));
  }

  /**
   * Runs on the reader thread when the link fails. Pending T3 timers are dropped, and reqReply
   * callers are not woken but time out because their entries are gone. Numbering of data system
   * bytes starts again at 1.
   */
  private void _onTcpDiscontd(IOException e) {
    qEvent.enqueue(new HsmsQoNotComm());

    t3Timer.stopAll();

    mapReQ.clear();
    sysbyte.set(1);
  }

  /**
   * Each exception from a callback is logged and the loop goes on, so one failing callback does
   * not stop delivery. The loop ends only on the stop marker that disconnect queues.
   */
  private void task_pump() {
    while (true) {
      try {
        HsmsQo obj = qEvent.dequeue();

        if (obj instanceof HsmsQoLog) {
          getListener().onHsmsLog(getConfig(), (String) obj.getPayload());
        } else if (obj instanceof HsmsQoRecd) {
          SFMessage msg = chgMsgID(obj);
          getListener().onHsmsRecd(msg);
        } else if (obj instanceof HsmsQoRecdUnk) {
          SFMessage msg = chgMsgID(obj);
          getListener().onHsmsRecdUnk(msg);
        } else if (obj instanceof HsmsQoComm) {
          getListener().onHsmsContd(getConfig());
        } else if (obj instanceof HsmsQoNotComm) {
          getListener().onHsmsDiscontd(getConfig());
        } else if (obj instanceof HsmsQoSent) {
          SFMessage msg = chgMsgID(obj);
          getListener().onHsmsSent(msg);
        } else if (obj instanceof HsmsQoT3) {
          SFMessage msg = chgMsgID(obj);
          getListener().onHsmsTimeout3(msg);
        } else if (obj instanceof HsmsQoSleep) {
          break;
        }
      } catch (final Exception e) {
        logger.e(e);
      }
    }
  }

  /**
   * Any IOException, whether from the socket, a bad length or a separate request, is treated as a
   * lost link: it is reported, the socket is closed, and the reader waits T5 seconds before
   * connecting again. Other exceptions are only logged.
   */
  private void task_read() {
    while (inited) {
      try {
        if (!isConnected()) {
          tcpConnecting();
          continue;
        }

        int hsmsLength = tcp.readBeInt();
        // at least the 10-byte header, at most 32 MB
        if (hsmsLength < 10 || hsmsLength > 32 * 1024 * 1024) {
          // A bad length leaves the stream with no framing to go on, so the connection is dropped.
          throw new IOException(String.format("Abnormal hsms length %d", hsmsLength));
        }

        SFMessage m = readStream(hsmsLength);

        // A separate request is logged and then ends the link through the IOException path.
        if (m.isSeparateReqMessage()) {
          _queueLog(m.logFormat());
          throw new IOException("Separate request message");
        }

        _onMessageRecd(m);
      } catch (IOException e) {
        logger.w(e);
        _onTcpDiscontd(e);
        tcp.close();
        LockUtils.quietWait(getConfig().getT5() * 1000);
      } catch (Exception e) {
        logger.e(e);
      }
    }
  }

  private void task_send() {
    while (inited) {
      try {
        // Blocks until a message is queued; disconnect's interrupt ends the loop through the
        // InterruptedException catch.
        SFMessage msg = qSend.dequeueThrow();
        if (!tcp.isConnected()) {
          logger.w("%s not connected, send fail %s", getConfig(), msg.logFormat());
          continue;
        }

        // Select and linktest responses are clones of received messages, so the direction flag is
        // set again before sending.
        msg.setReceive(false);

        if (msg.isControlMessage()) {
          _queueLog(msg.logFormat());
        } else {
          msg.encode();

          // The timer starts before the write, so a reply read at once finds a timer to stop.
          startT3(msg);

          // Sent is reported before the write, so the listener may hear of a message whose write
          // then fails.
          _queueSent(msg);
        }

        byte[] bs = msg.makeHsmsBytesAll();
        tcp.write(bs);
      } catch (final IOException e) {
        logger.e(e);
      }
      catch (final InterruptedException e) {
        break;
      }

      catch (final Exception e) {
        logger.e(e);
      }
    }
  }

  private void task_link() {
    while (inited) {
      try {
        // Waits up to the linktest period in seconds, for example 30 → 30000 ms; a received frame
        // wakes it early.
        boolean awaked = lockLQ.await(getConfig().getLinktest() * 1000);
        // A linktest is sent only after a full period without incoming frames while connected.
        if (awaked || !isConnected()) {
          continue;
        }

        SFMessage msg = new SFMessage();
        // linktest request
        msg.setStype(5);
        send(msg);
      }
      catch (final InterruptedException e) {
        break;
      }
      catch (final Exception e) {
        logger.e(e);
      }
    }
  }

  /**
   * Reads the address and port from config on each attempt, so a changed config applies to the
   * next connection. On failure it waits T5 seconds, for example 10 → 10000 ms.
   */
  private void tcpConnecting() {
    tcp.setIpAddress(getConfig().getIpAddress());
    tcp.setPort(getConfig().getPort());

    if(active)
      tcp.tryConnect(tcpLog);
    else
      tcp.tryListen(tcpLog);

    if (tcp.isConnected()) {
      _onTcpContd();
    } else {
      LockUtils.quietWait(getConfig().getT5() * 1000);
    }
  }

  /**
   * Reads the len bytes that follow the length field, that is the header and the body.
   */
  private SFMessage readStream(final int len) throws IOException {
    final byte[] bs = tcp.read(len);

    SFMessage msg = new SFMessage();
    msg.setReceive(true);
    return msg.allocateHsms(msg, bs);
  }

  private void startT3(final SFMessage msg) {
    if (msg.isControlMessage()) {
      return;
    }

    if (msg.isSecondary() || !msg.isWbit()) {
      return;
    }

    // For example, T3 of 45 gives a one-shot 45000 ms timer under the message's system byte.
    t3Timer.startOnce(getConfig().getT3() * 1000, msg.getSystembyte(), msg);
  }
}
