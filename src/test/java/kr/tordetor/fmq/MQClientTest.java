/*
 * Runs MQClient instances against one FmqServer that is opened once for the whole class, and
 * checks name routing, reply matching, standby takeover, queue and monitor delivery, reconnection
 * and argument checks. Each client made through MQRecorder.client is already active when it
 * returns. Tests then wait on recorded event words and queued messages, and each wait gives up
 * after 10 seconds. Because the server outlives every test, each test closes the clients it
 * opened.
 */
package kr.tordetor.fmq;

import static kr.tordetor.fmq.MQRecorder.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.fmq.FmqServer;

class MQClientTest {
	/**
	 * Created in start and closed in stop, so it is shared by every test in the class.
	 */
	static FmqServer server;

	@BeforeAll
	static void start() throws Exception {
		// Asked for port 0; the tests read the port actually used through getPort().
		server = new FmqServer(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	static MQMessage data(String to, String key, Object value) {
		MQMessage m = new MQMessage();
		m.setToName(to);
		m.addField(key, value);
		return m;
	}

	@Test
	void connectsAndSendsPlainAndGzippedBodies() throws Exception {
		MQRecorder ra = new MQRecorder(), rb = new MQRecorder();
		// client() only waited for active=true, and await searches the whole event list, so A's
		// contd is still found even though it was recorded earlier.
		MQClient a = client("A", server.getPort(), ra), b = client("B", server.getPort(), rb);
		ra.await("contd");
		assertTrue(a.isActivated());

		MQMessage small = data("B", "COMMAND", "MOVE");
		small.addField("N", 7);
		// No from name is set on small, yet the test expects B to receive it with A as its from
		// name.
		a.send(small);
		MQMessage got = rb.next();
		assertEquals("MOVE", got.getFieldV("COMMAND"));
		assertEquals(7, got.getFieldIntV("N"));
		assertEquals("A", got.getFromName());
		assertEquals("B", got.getToName());
		ra.await("sent");

		// A 5000-character body is expected to be sent compressed: big.isCompress() turns true on
		// the sender's own object, while A still receives the original text.
		String text = "x".repeat(5000);
		MQMessage big = data("A", "DATA", text);
		b.send(big);
		assertEquals(text, ra.next().getFieldV("DATA"));
		rb.await("sent");
		assertTrue(big.isCompress());
		a.close();
		b.close();
	}

	@Test
	void requestGetsItsReplyOrTimesOut() throws Exception {
		MQRecorder ra = new MQRecorder(), rb = new MQRecorder();
		MQClient a = client("REQ", server.getPort(), ra), b = client("REP", server.getPort(), rb);
		// Answers only the first message it receives, so Q "hi" comes back as ANSWER "hi!" and the
		// second request is left unanswered.
		Thread replier = new Thread(() -> {
			try {
				MQMessage q = rb.next();
				MQMessage r = new MQMessage();
				r.addField("ANSWER", q.getFieldV("Q") + "!");
				b.reply(q, r);
			} catch (InterruptedException ignored) {
			}
		});
		replier.start();
		MQMessage rep = a.request(data("REP", "Q", "hi"), 5000);
		assertFalse(rep.isTimeout());
		assertEquals("hi!", rep.getFieldV("ANSWER"));

		// No thread answers this one, so after 500 ms request returns a message whose isTimeout is
		// true, and A's listener also records timeout.
		MQMessage none = a.request(data("REP", "Q", "unanswered"), 500);
		assertTrue(none.isTimeout());
		ra.await("timeout");
		a.close();
		b.close();
	}

	@Test
	void standbyTakesOverWhenTheActiveOneCloses() throws Exception {
		MQRecorder r1 = new MQRecorder(), r2 = new MQRecorder();
		MQClient first = client("SAME", server.getPort(), r1);
		// Built by hand because client() waits for active=true, which a second client named SAME
		// must not reach while first is open.
		MQClient second = new MQClient();
		second.getConfig().setPort(server.getPort());
		second.getConfig().setMyName("SAME");
		second.setMQListener(r2);
		second.init();
		r2.await("contd");
		Thread.sleep(300);
		assertFalse(second.isActivated());

		first.close();
		r2.await("active=true");
		assertTrue(second.isActivated());
		second.close();
	}

	@Test
	void queueClientsTakeTurnsAndMonitorsGetCopies() throws Exception {
		MQRecorder rs = new MQRecorder();
		MQClient sender = client("SRC", server.getPort(), rs);
		// two Queue clients and a Monitor client of one name
		MQRecorder[] rec = { new MQRecorder(), new MQRecorder(), new MQRecorder() };
		MQClient[] c = new MQClient[3];
		for (int i = 0; i < 3; i++) {
			c[i] = new MQClient();
			c[i].getConfig().setRcvMode(i < 2 ? MQConfig.RcvMode.Queue : MQConfig.RcvMode.Monitor);
			c[i].getConfig().setPort(server.getPort());
			c[i].getConfig().setMyName("SHARED");
			c[i].setMQListener(rec[i]);
			c[i].init();
		}
		rec[0].await("active=true");
		rec[1].await("active=true");
		// contd comes once LEARNING is queued; data sent after it follows LEARNING on one connection,
		// so once it arrives the server knows the monitor
		rec[2].await("contd");
		c[2].send(data("SRC", "HELLO", 1));
		rs.next();

		for (int i = 0; i < 4; i++)
			sender.send(data("SHARED", "N", i));
		for (int i = 0; i < 4; i++)
			assertEquals(i, rec[2].next().getFieldIntV("N"));
		int sum = 0;
		// i / 2 reads rec[0] for i 0 and 1 and rec[1] for i 2 and 3, so each Queue client must
		// receive two of the four messages, and their values must add up to 6.
		for (int i = 0; i < 4; i++)
			sum += rec[i / 2].next().getFieldIntV("N");
		assertEquals(0 + 1 + 2 + 3, sum);
		sender.close();
		for (MQClient x : c)
			x.close();
	}

	@Test
	void reconnectsAfterLosingTheServer() throws Exception {
		FmqServer own = new FmqServer(0);
		int port = own.getPort();
		MQRecorder r = new MQRecorder();
		MQClient c = client("LOSER", port, r);
		own.close();
		r.await("discontd");
		r.await("active=false");
		// Sent while the link is down, so the listener is expected to record sendFail.
		c.send(data("NOBODY", "K", "V"));
		r.await("sendFail");

		own = new FmqServer(port);
		r.await("contd");
		r.await("active=true");
		c.close();
		assertFalse(c.isConnected());
		own.close();
	}

	@Test
	void rejectsMissingNamesListenersAndLongNames() {
		MQClient c = new MQClient();
		// init checks the name before the listener, so each message names the first missing
		// setting.
		assertEquals("MyName not set", assertThrows(IllegalArgumentException.class, c::init).getMessage());
		c.getConfig().setMyName("X");
		assertEquals("MQListener not set", assertThrows(IllegalArgumentException.class, c::init).getMessage());

		MQMessage noTo = new MQMessage();
		noTo.addField("K", "V");
		assertEquals("ToName not set MQConfig or MQMessage",
				assertThrows(IllegalArgumentException.class, () -> c.send(noTo)).getMessage());
		assertThrows(IllegalArgumentException.class, () -> c.getConfig().setMyName("n".repeat(65)));
	}
}
