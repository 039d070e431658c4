/*
 * Puts each HsmsManager callback into its own blocking queue, so a test can wait for one kind
 * without others in the way. take and log wait at most 10 seconds per item and fail the test if
 * nothing comes.
 */
package kr.tordetor.hsms;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.tordetor.hsms.format.SFMessage;

/** Test listener: every HsmsManager callback goes to its own queue. */
class HsmsRecorder implements HsmsListener {
	final BlockingQueue<HsmsConfig> contd = new LinkedBlockingQueue<>(), discontd = new LinkedBlockingQueue<>();
	final BlockingQueue<SFMessage> recd = new LinkedBlockingQueue<>(), unk = new LinkedBlockingQueue<>(),
			sent = new LinkedBlockingQueue<>(), t3 = new LinkedBlockingQueue<>();
	final BlockingQueue<String> logs = new LinkedBlockingQueue<>();

	/**
	 * Uses poll with a limit instead of take, so a missing callback fails the test instead of
	 * hanging it.
	 */
	static <T> T take(BlockingQueue<T> q) throws InterruptedException {
		T t = q.poll(10, TimeUnit.SECONDS);
		assertNotNull(t, "nothing arrived");
		return t;
	}

	/** Waits for a log line that contains text. */
	String log(String text) throws InterruptedException {
		// Lines that do not match are consumed, so a later log call cannot see them.
		for (String s = take(logs);; s = take(logs))
			if (s.contains(text))
				return s;
	}

	@Override public void onHsmsContd(HsmsConfig c) { contd.add(c); }
	@Override public void onHsmsDiscontd(HsmsConfig c) { discontd.add(c); }
	@Override public void onHsmsTimeout3(SFMessage m) { t3.add(m); }
	@Override public void onHsmsSent(SFMessage m) { sent.add(m); }
	@Override public void onHsmsRecd(SFMessage m) { recd.add(m); }
	@Override public void onHsmsRecdUnk(SFMessage m) { unk.add(m); }
	@Override public void onHsmsLog(HsmsConfig c, String log) { logs.add(log); }
}
