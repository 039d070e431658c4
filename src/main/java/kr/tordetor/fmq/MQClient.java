/*
 * Connects to a message queue server over TCP and exchanges framed messages with it on four
 * platform threads (event dispatch, heartbeat, reader, writer), each looping while the init flag
 * stays set. send only queues on qSend; the writer frames each message as a 4-byte big-endian
 * length, then the header, then the body. The reader reconnects while disconnected, parses frames,
 * and either wakes a waiting request or queues the message on qEvent, whose thread makes every
 * listener call. close clears the flag and puts a QoClose marker in both queues, which the loops
 * read, ignore and then recheck the flag.
 */
package kr.tordetor.fmq;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kr.tordetor.AtomicBool;
import kr.tordetor.Ftil;
import kr.tordetor.Thread8;
import kr.tordetor.concurrent.BoundQueue;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.concurrent.Lockable;
import kr.tordetor.logging.Logger;
import kr.tordetor.socket.Tcp4;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.MemoryBuffer;

public class MQClient {
	private static Logger logger = Logger.getLogger();
	/**
	 * 20*1024*1024 = 20,971,520 bytes; blockingRead rejects any frame length above this.
	 */
	private static final int MAX_SIZE = 20*1024*1024;
	private BoundQueue<Object> qEvent = new BoundQueue<>();	// event user listener
	private BoundQueue<Object> qSend = new BoundQueue<>();	// send to server
	private MQConfig config = new MQConfig();
	private MQListener mqListener;
	private ReentrantLock reqWaitLock = new ReentrantLock();
	/**
	 * Keyed by the request's random UUID; request adds an entry, the reader looks it up on REPLY,
	 * and request removes it on every path that got the lock.
	 */
	private Map<String, ReqLock> ddReqLock = new ConcurrentHashMap<>(64);	// reqName : Lock
	private Tcp4 socket = new Tcp4();
	/**
	 * True from init until close; every task loop tests it on each pass.
	 */
	private AtomicBool atomInit = new AtomicBool();
	/**
	 * Changed only through changeActiveAndEvent, by the server's ACTIVE_STATE messages and by read
	 * failures.
	 */
	private AtomicBool atomActivated = new AtomicBool();
	/**
	 * The heartbeat thread waits on this between beats, and close signals it so that thread wakes
	 * at once.
	 */
	private Lockable lockHbit = new Lockable();

	private Tcp4 getSocket() { return socket; }

	private void changeActiveAndEvent(boolean active) {
		// The listener is called only when the try-set reports success.
		if (active ? atomActivated.trySetTrue() : atomActivated.trySetFalse())
			getMQListener().onMQActiveChgd(active);
	}

	/** true if MQ Activated and be ready to use */
	public boolean isActivated() { return atomActivated.get(); }
	
	private MQListener getMQListener() { return mqListener; }
	public void setMQListener(MQListener mqListener) { this.mqListener = mqListener; }

	public MQConfig getConfig() { return config; }
	public void setConfig(MQConfig config) { this.config = config; }

	/** queued event count */
	public int getQueuedCount() { return qEvent.size(); }

	/** IP4 connected */
	public boolean isConnected() { return getSocket().isConnected(); }

	/** socket init and task run */
	public void init() {
		// These preconditions are checked on every call, before the init flag is tested.
		Assert.isTrue(getConfig().getMyName().length()>0, "MyName not set");
		Assert.notNull(getMQListener(), "MQListener not set");
		logger.i("MQ %s Init", getConfig());
		// Only the call that flips the flag starts threads; a repeated init just logs.
		if (atomInit.trySetTrue()) {
			// Drops events left from an earlier run, such as the QoClose that close enqueued.
			qEvent.clear();
			Thread8.platform().name("MQQ@" + hashCode()).start(this::taskEvent);
			Thread8.platform().name("MQH@" + hashCode()).start(this::taskHbit);
			Thread8.platform().name("MQR@" + hashCode()).start(this::taskRead);
			Thread8.platform().name("MQW@" + hashCode()).start(this::taskSend);
		}
	}

	/**
	 * Makes one connection attempt to the next configured address; the reader loop calls it again
	 * until a connection holds.
	 */
	private void connectOnce() {
		getSocket().setIpAddress(getConfig().getNextIp());
		getSocket().setPort(getConfig().getPort());
		try {
			// IP1,IP2 번갈아한번 씩 접속 시도 그래서 여기에 타임아웃해야지
			Socket sck = new Socket();
			// Waits at most 30,000 ms per attempt, so a dead address does not stall the rotation.
			sck.connect( new InetSocketAddress(getSocket().getIpAddress(), getConfig().getPort()), 30_000 );
			getSocket().defSckOpt(sck);
		} catch (IOException e) {
			logger.w("%s:%s %s", getSocket().getIpAddress(), getSocket().getPort(), e.getMessage());
			getSocket().close();
			// An IOException waits 1 s and any other exception waits 100 ms before the reader loop
			// retries.
			LockUtils.quietWait(1000);	// next connect short wait
		} catch (Exception e) {
			logger.e(e);
			LockUtils.quietWait(100);
		}

		if (isConnected()) {
			getConfig().resetNextIp();	// 성공했을 때 에러 Next Ip 초첨으로
			// Example: the default 30 s heartbeat gives a 35,000 ms read timeout, longer than the
			// interval at which the heartbeat thread sends.
			getSocket().setTimeout(getConfig().getHbMillis()+5000);	// read_timeout = hearbeat+ 5sec

			// learning
			MQMessage mqmsg = new MQMessage();
			mqmsg.setRcvMode(getConfig().getRcvMode());
			mqmsg.setFromName(getConfig().getMyName());
			// LEARNING goes through qSend like any message; it carries the receive mode in header
			// byte 1 and needs no ToName, since defaultNameSet only checks DATA and REQUEST.
			sendSysMsg(MsgKind.LEARNING, mqmsg);

			// COMM OK 보낸다
			qEvent.enqueue(new QoComm());
		}
	}

	/** close all socket and thread */
	public void close() {
		logger.i("MQ %s close called", getConfig());
		// Only the first close after an init acts; later calls just log.
		if (atomInit.trySetFalse()) {
			lockHbit.signal();
			getSocket().close();
			qSend.enqueue(new QoClose());
			qEvent.enqueue(new QoClose());
		}
	}

	/** tx data (non-blocking) */
	public void send(MQMessage msg) {
		// Names are filled in now on the caller's thread, so a missing ToName fails here; a failed
		// write shows up later as onMQSendFail.
		Assert.notNull(msg, "msg is null");
		defaultNameSet(msg);
		qSend.enqueue(msg);
	}

	/** non fire and forget */
	public MQMessage request(MQMessage req, int millis) {
		// Blocks the caller for up to millis ms and returns the reply message when the reader
		// stored one.
		Assert.notNull(req, "req message is null");
		Assert.areNotEqual(MQConfig.RcvMode.Monitor, getConfig().getRcvMode(), "Monitor not support");
		String guid = UUID.randomUUID().toString();
		MQMessage clone = null;
		try {
			// The lock is held from here until await releases it, so the reader, which must take
			// the same lock to signal, cannot signal before the wait starts. Because await
			// releases the lock, other requests can wait at the same time.
			Assert.isTrue(reqWaitLock.tryLock(60000, TimeUnit.MILLISECONDS), "Lock acquire fail");
			req.chgKind(MsgKind.REQUEST);
			defaultNameSet(req);
			req.setReqName(guid);
			ReqLock lock = ReqLock.newInstance(reqWaitLock);
			Condition condition = lock.getCondition();
			// The entry is registered before send, so a fast reply finds it.
			ddReqLock.put(guid, lock);
			// The writer thread encodes req's header and body later, so the clone keeps the
			// request name for a REMOVE_REQ sent after a timeout.
			clone = (MQMessage) req.clone();
			send(req);
			// millis 후 응답이 없구나 그래서 이 요청을 없애야 된다. 그래서 처리된게 처리가 안 될 수도 있다.
			boolean waked = condition.await(millis, TimeUnit.MILLISECONDS);
			// await returns false when millis passed without a signal; the server is then told to
			// drop the request, and the listener gets onMQTimeout.
			if (! waked) {
				sendSysMsg(MsgKind.REMOVE_REQ, clone);
				qEvent.enqueue(new QoTimeout(req));
			}
		} catch (InterruptedException e) {
			// An interrupted wait withdraws the request as a timeout does, and keeps the interrupt.
			if (null != clone)
				sendSysMsg(MsgKind.REMOVE_REQ, clone);
			Thread.currentThread().interrupt();
		} finally {
			// Guards the path where tryLock failed and the lock was never taken.
			if (reqWaitLock.isHeldByCurrentThread())
				reqWaitLock.unlock();
		}
		// Removing the entry in every path means a late reply falls through to onMQRecd as a plain
		// message. There is none when the lock was never taken.
		ReqLock lock = ddReqLock.remove(guid);
		return null == lock ? null : lock.getMessage();
	}

	/** use MQClient
	 * @param reqName from recd.getReqName()
	 * @param reply  reply data
	 */
	public void reply(String reqName, MQMessage reply) {
		Assert.notNull(reply, "reply message is null");
		Assert.areNotEqual(MQConfig.RcvMode.Monitor, getConfig().getRcvMode(), "Monitor not support");
		// defaultNameSet leaves ToName of a REPLY as given, so only the kind and request name are
		// set here.
		reply.chgKind(MsgKind.REPLY);
		reply.setReqName(reqName);
		send(reply);
	}
	
	/** use MQMessage
	 * @param recd 받은 message
	 * @param reply 답글 message
	 */
	public void reply(MQMessage recd, MQMessage reply) {
		Assert.notNull(recd, "recd message is null");
		reply(recd.getReqName(), reply);
	}

	/**
	 * Runs every listener callback on one thread, in queue order. An exception from a callback is
	 * logged and the loop continues.
	 */
	private void taskEvent() {
		while(atomInit.get()) {
			try {
				Object obj = qEvent.dequeue();
				if (obj instanceof QoRecd) {
					QoRecd qo = (QoRecd) obj;
					getMQListener().onMQRecd(qo.msg);
				}
				else if (obj instanceof QoSent) {
					QoSent qo = (QoSent) obj;
					// Only DATA, REQUEST and REPLY reach onMQSent and onMQSendFail, so LEARNING,
					// HEART_BEAT and REMOVE_REQ stay hidden from the listener.
					switch (qo.msg.getKind()) {
						case DATA:
						case REQUEST:
						case REPLY:
							getMQListener().onMQSent(qo.msg);
							break;
					}
				}
				else if (obj instanceof QoComm) {
					getMQListener().onMQContd(getConfig());
				}
				else if (obj instanceof QoNotComm) {
					getMQListener().onMQDiscontd(getConfig());
				} else if (obj instanceof QoTimeout) {
					QoTimeout qo = (QoTimeout) obj;
					getMQListener().onMQTimeout(qo.msg);
				}
				else if (obj instanceof QoSendFail) {
					QoSendFail qo = (QoSendFail) obj;
					switch (qo.msg.getKind()) {
						case DATA:
						case REQUEST:
						case REPLY:
							getMQListener().onMQSendFail(qo.msg);
							break;
					}
				}
				else if (obj instanceof QoClose) {
					// do nothing
				}
			}
			catch (Exception e) {
				logger.e(e);
			}
		}
	}

	private void taskHbit() {
		while (atomInit.get()) {
			try {
				// A heartbeat is sent only when the wait ran its full interval and a connection is
				// up; a wake by close skips it.
				boolean awaked = lockHbit.await(getConfig().getHbMillis());
				if (awaked || ! isConnected())
					continue;

				sendSysMsg(MsgKind.HEART_BEAT);				
			} catch (Exception e) {
				logger.e(e.getMessage());
			}
		}
	}

	/**
	 * An IOException from a read, including a rejected frame length, closes the socket, queues
	 * QoNotComm and clears the active flag; the next pass reconnects. Other exceptions are logged
	 * and leave the socket open.
	 */
	private void taskRead() {
		while (atomInit.get()) {
			try {
				if (! isConnected()) {
					connectOnce();
					continue;
				}
				blockingRead();
			} catch (IOException e) {
				getSocket().close();
				qEvent.enqueue(new QoNotComm());	// event fire
				changeActiveAndEvent(false);
			} catch (Exception e) {
				logger.e(e.getMessage());
			}
		}
	}

	/**
	 * A single writer thread keeps frames from interleaving on the socket; non-message objects
	 * such as QoClose are skipped.
	 */
	private void taskSend() {
		while (atomInit.get()) {
			try {
				Object obj = qSend.dequeue();
				if (obj instanceof MQMessage)
					makeBufferAndWrite((MQMessage) obj);
			} catch (Exception e) {
				logger.e(e);
			}
		}
	}

	private void blockingRead() throws IOException {
		// The length counts header plus body and excludes the prefix itself. Example: 500 means
		// 392 header bytes and 108 body bytes; anything under 392 or over MAX_SIZE is an
		// IOException.
		int length = getSocket().readBeInt();			// blocking call
		// test size
		if (length < MQMessage.HEADER_SIZE || length > MAX_SIZE)
			throw new IOException(Ftil.fff("MQClient invalid length %d", length));

		byte[] hbs = getSocket().read(MQMessage.HEADER_SIZE);
		// The body is read before the kind is checked, so the stream stays aligned even for frames
		// that are dropped.
		byte[] bbs = getSocket().read(length - MQMessage.HEADER_SIZE);
		MQMessage mqmsg = new MQMessage();
		mqmsg.setHeader(hbs);
		// Heartbeat replies are dropped before their names are decoded.
		if (mqmsg.getKind() == MsgKind.HEART_BEAT_REP)
			return;

		mqmsg.headerDecoding();
		// COMM_STATE messages are ignored; ACTIVE_STATE messages only change the active flag; all
		// other kinds, UNKNOWN included, get their JSON body parsed and are routed.
		switch (mqmsg.getKind()) {
			case COMM_STATE_TRUE:
			case COMM_STATE_FALSE:
				return;
			case ACTIVE_STATE_TRUE:
			case ACTIVE_STATE_FALSE:
				changeActiveAndEvent(mqmsg.getKind().isActiveTrue());
				return;
		}
		mqmsg.setBody(bbs);
		mqmsg.jsonFromBodyArray();
		receiveOrReply(mqmsg);
	}

	private void defaultNameSet(MQMessage mqmsg) {
		// FromName defaults to MyName for every kind; DATA and REQUEST also take the configured
		// ToName and must end with one.
		if (mqmsg.getFromName().length() < 1)
			mqmsg.setFromName(getConfig().getMyName());

		// default set
		switch (mqmsg.getKind()) {
			case DATA:
			case REQUEST:
				if (mqmsg.getToName().length() < 1) {
					// default set
					mqmsg.setToName(getConfig().getToName());
				}

				Assert.isTrue(mqmsg.getToName().length() > 0, "ToName not set MQConfig or MQMessage");
				break;
		}
	}

	private void makeBufferAndWrite(MQMessage mqmsg) {
		// A message taken while disconnected is reported as failed and not retried.
		if (! isConnected()) {
			qEvent.enqueue(new QoSendFail(mqmsg));
			return;
		}

		mqmsg.headerEncoding();
		// The body is rebuilt only when fields exist; otherwise the current body is sent, which is
		// empty for a new message, so a heartbeat frame is 392 bytes.
		if (! mqmsg.getFields().isEmpty())
			mqmsg.jsonToBodyArray(getConfig().getAutoCompressMinSize());	// JSON to body byte[]

		try {
			int length = mqmsg.getLength();
			// Example: a 100-byte body gives length 492, written after its 4-byte prefix as 496
			// bytes.
			MemoryBuffer mb = new MemoryBuffer(4 + length);
			mb.appendBeInt(length);
			mb.append(mqmsg.getHeader());
			mb.append(mqmsg.getBody());
			getSocket().write(mb.toBytes());	// thread block
			qEvent.enqueue(new QoSent(mqmsg));
		} catch (IOException e) {
			// reported like a send while not connected
			logger.e(e.getMessage());
			qEvent.enqueue(new QoSendFail(mqmsg));
		}
	}

	private void sendSysMsg(MsgKind system, MQMessage mqmsg) {
		// Sets the kind byte and then sends like any message, so system messages also pass through
		// defaultNameSet and qSend.
		mqmsg.getHeader()[0] = system.toByte();
		send(mqmsg);
	}

	private void sendSysMsg(MsgKind system) {
		MQMessage mqmsg = new MQMessage();
		sendSysMsg(system, mqmsg);
	}

	private void receiveOrReply(MQMessage recd) {
		// A REPLY with a pending entry stores the reply and signals the waiting requester instead
		// of reaching the listener. Any other message, or a reply whose entry is already gone,
		// goes to onMQRecd.
		if (recd.getKind() == MsgKind.REPLY) {
			String reqName = recd.getReqName();
			// One lookup, since the requester may remove its entry at its timeout meanwhile.
			ReqLock req = ddReqLock.get(reqName);
			if (null != req) {
				req.setMessage(recd);
				Condition condition = req.getCondition();
				if (null != condition) {
					try {
						Assert.isTrue(reqWaitLock.tryLock(60000, TimeUnit.MILLISECONDS), "Lock Acquire fail");
					} catch (InterruptedException e) {
						logger.e(e);
					}
					condition.signal();
					reqWaitLock.unlock();
					return;
				}
			}
		}
		// 한번도 request 안 하고 Message 받는 경우
		qEvent.enqueue(new QoRecd(recd));
	}

	/**
	 * Marker and wrapper types for qEvent; taskEvent picks the callback by instanceof.
	 */
	private class QoComm { }
	private class QoNotComm  { }
	private class QoSent {
		private QoSent(MQMessage msg) { this.msg = msg; }
		private MQMessage msg;
	}

	private class QoSendFail {
		private QoSendFail(MQMessage msg) { this.msg = msg; }
		private MQMessage msg;
	}

	private class QoRecd {
		private QoRecd(MQMessage msg) { this.msg = msg; }
		private MQMessage msg;
	}

	private class QoTimeout {
		private QoTimeout(MQMessage msg) { this.msg = msg; }
		private MQMessage msg;
	}
	
	private class QoClose {	}
}
