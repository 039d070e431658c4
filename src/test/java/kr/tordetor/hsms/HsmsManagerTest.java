/*
 * Checks HsmsManager over a loopback TCP port. Before each test, a passive manager EQP and an
 * active manager HOST connect to each other, both loading the same message library. After each
 * test, whichever of the two is still inited is disconnected. Callbacks land in per-kind queues of
 * HsmsRecorder. T3 and T5 are set to 1 so that reply timeouts and reconnect waits stay short.
 */
package kr.tordetor.hsms;

import static kr.tordetor.hsms.HsmsRecorder.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import kr.tordetor.hsms.format.SFMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A passive and an active HsmsManager on loopback, each the other's peer. */
class HsmsManagerTest {
	static final String SFM = "src/test/resources/hsms/test.sfm";
	/**
	 * JUnit makes a new test instance for each test by default, so every test starts with empty
	 * recorders.
	 */
	HsmsRecorder pr = new HsmsRecorder(), ar = new HsmsRecorder();
	HsmsManager passive, active;
	int port;

	static HsmsManager manager(String id, int port, HsmsRecorder r) {
		HsmsManager m = new HsmsManager();
		m.getConfig().setID(id);
		m.getConfig().setPort(port);
		m.getConfig().setT3(1);
		m.getConfig().setT5(1);
		m.setHsmsListener(r);
		m.readMsgLibrary(SFM);
		return m;
	}

	/** A message with no items, built in code. */
	static SFMessage sf(int stream, int function, boolean wbit) {
		SFMessage m = new SFMessage();
		m.setStream(stream);
		m.setFunction(function);
		m.setWbit(wbit);
		return m;
	}

	@BeforeEach
	void connect() throws Exception {
		// Binds port 0 only to learn a free port, then closes the socket so the passive manager
		// can listen on it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		passive = manager("EQP", port, pr);
		// connect(false) makes this side passive; it starts listening before the active side
		// connects.
		passive.connect(false);
		active = manager("HOST", port, ar);
		active.connect();
		take(ar.contd);
		take(pr.contd);
	}

	@AfterEach
	void disconnect() {
		// The inited check skips a manager that a test has already disconnected or replaced.
		if (active.inited)
			active.disconnect();
		if (passive.inited)
			passive.disconnect();
	}

	@Test
	void sendsNamedMessagesAndReportsUnknownOnes() throws Exception {
		SFMessage er = active.getMessage("EventReport");
		er.f("DATAID").setValue("1");
		er.f("CEID").setValue("100");
		// Makes two copies of REPORTS, whose fields are then addressed with the _0 and _1
		// suffixes.
		er.f("REPORTS").duplicateChildren(2);
		er.f("RPTID_0").setValue("7");
		er.f("V_0").setValue("LOT1");
		er.f("RPTID_1").setValue("8");
		er.f("V_1").setValue("LOT2");
		active.send(er);
		assertEquals("EventReport", take(ar.sent).getName());
		SFMessage got = take(pr.recd);
		assertEquals("EventReport", got.getName());
		assertEquals("100", got.f("CEID").getValue());
		assertEquals("8", got.f("RPTID_1").getValue());
		assertEquals("LOT2", got.f("V_1").getValue());
		assertEquals("EQP", got.getId());

		// S99F1 is not in the library, and the passive side is expected to report it as unknown
		// with code 5.
		SFMessage unknownSf = sf(99, 1, false);
		active.send(unknownSf);
		assertEquals(5, take(pr.unk).getUnkCode());

		// S6F11 sent with no items is expected to give a different unknown code, 7.
		SFMessage wrongShape = sf(6, 11, false);
		active.send(wrongShape);
		assertEquals(7, take(pr.unk).getUnkCode());

		SFMessage otherDevice = active.getMessage("AreYouThere");
		otherDevice.setDeviceId(5);
		active.send(otherDevice);
		assertEquals(1, take(pr.unk).getUnkCode());
	}
	@Test
	void linktestsAnIdleLinkAndReconnectsAfterT5() throws Exception {
		// Replaces the fixture's passive side with one whose linktest is set to 1; the active side
		// must report contd again on its own.
		passive.disconnect();
		take(pr.discontd);
		take(ar.discontd);
		HsmsRecorder pr2 = new HsmsRecorder();
		passive = manager("EQP", port, pr2);
		passive.getConfig().setLinktest(1);
		passive.connect(false);
		take(ar.contd);
		take(pr2.contd);
		// log consumes lines until one matches, so the request has to appear in the log before the
		// response.
		pr2.log("(Linktest.req)");
		pr2.log("(Linktest.rsp)");
	}

	@Test
	void autoRepliesAnswerReqReplyAndUnansweredPrimariesTimeOut() throws Exception {
		// The passive side answers AreYouThere by itself with OnLineData, whose MDLN is TESTER.
		SFMessage rsp = active.reqReply(active.getMessage("AreYouThere"), 5000);
		assertEquals("OnLineData", rsp.getName());
		assertEquals("TESTER", rsp.f("MDLN").getValue());
		assertEquals("HOST", rsp.getId());

		SFMessage unanswered = sf(99, 1, true);
		// With no answer within 300 ms, reqReply returns null; T3 expiry later reports a message
		// with the same system bytes.
		assertNull(active.reqReply(unanswered, 300));
		SFMessage timedOut = take(ar.t3);
		assertEquals(unanswered.getSystembyte(), timedOut.getSystembyte());
	}

	@Test
	void connectsAgainAfterDisconnectWithItsT3() throws Exception {
		active.disconnect();
		active.connect();
		take(ar.contd);
		assertEquals("OnLineData", active.reqReply(active.getMessage("AreYouThere"), 5000).getName());
		SFMessage unanswered = sf(99, 1, true);
		// This uses send rather than reqReply, yet an unanswered primary with the W-bit still
		// reaches the T3 callback after reconnecting.
		active.send(unanswered);
		assertEquals(unanswered.getSystembyte(), take(ar.t3).getSystembyte());
	}

	@Test
	void rejectsWhatTheCodeChecks() {
		// active is already connected by the fixture, so a second connect is rejected.
		assertThrows(IllegalArgumentException.class, active::connect);
		HsmsManager noListener = new HsmsManager();
		assertThrows(IllegalArgumentException.class, noListener::connect);
		SFMessage secondary = active.getMessage("OnLineData");
		assertThrows(IllegalArgumentException.class, () -> active.reqReply(secondary, 100));
		SFMessage noWbit = sf(1, 3, false);
		// A primary without the W-bit asks for no reply, so reqReply rejects it just as it rejects
		// the secondary above.
		assertThrows(IllegalArgumentException.class, () -> active.reqReply(noWbit, 100));
		assertThrows(IllegalArgumentException.class, () -> active.getMessage("NoSuchMessage"));
		assertThrows(IllegalArgumentException.class, () -> active.readMsgLibrary("no/such.sfm"));
	}
}
