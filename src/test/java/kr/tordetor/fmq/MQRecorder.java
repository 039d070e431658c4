package kr.tordetor.fmq;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test listener: records MQClient events as words and received messages in order. */
public class MQRecorder implements MQListener {
	private final List<String> events = new ArrayList<>();
	public final BlockingQueue<MQMessage> recd = new LinkedBlockingQueue<>();

	/** A client named name on the stand-in at port, started and active. */
	public static MQClient client(String name, int port, MQRecorder rec) throws InterruptedException {
		MQClient mq = new MQClient();
		mq.getConfig().setPort(port);
		mq.getConfig().setMyName(name);
		mq.setMQListener(rec);
		mq.init();
		rec.await("active=true");
		return mq;
	}

	private synchronized void add(String event) {
		events.add(event);
		notifyAll();
	}

	/** Waits up to 10 s for the event, in whatever order it came, and takes it. */
	public synchronized void await(String event) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		while (!events.remove(event)) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				fail("no event " + event + " in " + events);
			wait(left);
		}
	}

	public MQMessage next() throws InterruptedException {
		MQMessage m = recd.poll(10, TimeUnit.SECONDS);
		assertNotNull(m, "no message");
		return m;
	}

	@Override public void onMQContd(MQConfig c) { add("contd"); }
	@Override public void onMQDiscontd(MQConfig c) { add("discontd"); }
	@Override public void onMQRecd(MQMessage msg) { recd.add(msg); }
	@Override public void onMQSent(MQMessage msg) { add("sent"); }
	@Override public void onMQSendFail(MQMessage msg) { add("sendFail"); }
	@Override public void onMQTimeout(MQMessage msg) { add("timeout"); }
	@Override public void onMQCommChgd(String f, String t, boolean c) { }
	@Override public void onMQActiveChgd(boolean active) { add("active=" + active); }
}
