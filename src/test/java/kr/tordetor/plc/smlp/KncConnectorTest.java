/*
 * Tests KncConnector against a local KeyencePlc that answers over TCP. Groups of bit and word
 * blocks over MR and DM memory are polled, and changes, writes and link events come back as
 * listener callbacks recorded as text. One events queue is shared by every callback, so tests take
 * events with time limits and compare them by kind and name. Besides value reporting, the tests
 * check reconnection, how often a connector polls, writes on a lost link, and argument checks.
 * Each test disconnects its connector and closes its PLC at the end.
 */
package kr.tordetor.plc.smlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.tordetor.plc.BitBlock;
import kr.tordetor.plc.PlcBlock;
import kr.tordetor.plc.PlcListener;
import kr.tordetor.plc.WordBlock;
import kr.tordetor.plc.WordFormat;

import org.junit.jupiter.api.Test;

import stubs.plc.KeyencePlc;

class KncConnectorTest {
	/** Every callback as "kind name value" in arrival order. */
	final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * Writes kind, name and value separated by spaces. connected and disconnected put the id in
	 * the name slot and have no value.
	 */
	final PlcListener listener = new PlcListener() {
		@Override public void onBitChanged(BitBlock b) { events.add("bit " + b.getName() + " " + b.isBitOn()); }
		@Override public void onWordChanged(WordBlock w) { events.add("word " + w.getName() + " " + w.getValue()); }
		@Override public void onBlockWrote(PlcBlock b) { events.add("wrote " + b.getName()); }
		@Override public void onConnected(String id) { events.add("connected " + id); }
		@Override public void onDisconnected(String id) { events.add("disconnected " + id); }
	};

	static KncBitBlock bit(String name, int address, int bitIndex) {
		KncBitBlock b = new KncBitBlock();
		b.setName(name);
		b.setAddress(address);
		b.setBitIndex(bitIndex);
		return b;
	}

	/**
	 * point is the number of words a block spans; the tests use 2 for 70000, a float and four
	 * ASCII characters.
	 */
	static KncWordBlock word(String name, int address, int point, WordFormat format) {
		KncWordBlock w = new KncWordBlock();
		w.setName(name);
		w.setAddress(address);
		w.setPoint(point);
		w.setFormat(format);
		return w;
	}

	/**
	 * bitType decides whether the group's blocks are read as bits or as words, so a DM group with
	 * bitType true reads bits inside DM words.
	 */
	static KncGroup group(String name, KncMemory memory, boolean bitType, PlcBlock... blocks) {
		KncGroup g = new KncGroup();
		g.setName(name);
		g.setMemory(memory);
		g.setBitType(bitType);
		for (PlcBlock b : blocks)
			g.addBlock(b);
		return g;
	}

	KncConnector connector(int port) {
		KncConnector c = new KncConnector();
		c.setPort(port);
		c.setPollingTime(100);
		c.setPlcListener(listener);
		// Three MR bits, six DM words and two bits of DM word 20 give eleven blocks; with
		// connected, that makes the twelve events of the first report.
		c.addGroup(group("MR", KncMemory.MR, true, bit("B0", 0, 0), bit("B5", 5, 0), bit("B300", 300, 0)));
		// Ratio 10 divides the raw word, so raw 0 reads as 0.0 and writing 2.5 stores 25.
		KncWordBlock ratio = word("R", 18, 1, WordFormat.N);
		ratio.setRatio(10);
		KncWordBlock ascii = word("A", 16, 2, WordFormat.A);
		// With asciiSwap, ABCD puts A in the high byte and B in the low byte of word 16.
		ascii.setAsciiSwap(true);
		c.addGroup(group("DM", KncMemory.DM, false, word("N1", 10, 1, WordFormat.N), word("N2", 11, 2, WordFormat.N),
				word("SI", 13, 1, WordFormat.SI), word("F", 14, 2, WordFormat.F), ascii, ratio));
		c.addGroup(group("DMBITS", KncMemory.DM, true, bit("W20.3", 20, 3), bit("W20.9", 20, 9)));
		return c;
	}

	/** The events of the next poll that reports anything, by name. */
	Map<String, String> nextReport(int count) throws InterruptedException {
		// Keyed by kind and name, so a repeated event for one block counts once and keeps the
		// latest value.
		Map<String, String> got = new HashMap<>();
		while (got.size() < count) {
			String e = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(e, "only " + got);
			// A limit of 3 keeps any spaces in a value inside p[2].
			String[] p = e.split(" ", 3);
			got.put(p[0] + " " + p[1], p.length > 2 ? p[2] : "");
		}
		return got;
	}

	@Test
	void pollsReportsChangesAndWritesThroughTheStandIn() throws Exception {
		KeyencePlc plc = new KeyencePlc(0);
		KncConnector c = connector(plc.getPort());
		assertTrue(c.connect());
		// The first poll reports every block once, zero and false values included.
		Map<String, String> first = nextReport(12);
		assertTrue(first.containsKey("connected PLC001"));
		assertEquals("false", first.get("bit B300"));
		assertEquals("false", first.get("bit W20.9"));
		assertEquals("0", first.get("word N2"));
		assertEquals("0.0", first.get("word R"));
		// With nothing changed, no further callbacks arrive.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));

		// Six writes give six wrote events plus six value changes, twelve in all.
		c.writeBit("B5", true);
		c.writeWord("N2", "70000");
		c.writeWord("SI", "-5");
		c.writeWord("F", "1.5");
		c.writeWord("A", "ABCD");
		c.writeWord("R", "2.5");
		Map<String, String> changed = nextReport(12);
		// wrote events carry no value, so they map to an empty string.
		assertEquals("", changed.get("wrote B5"));
		assertEquals("true", changed.get("bit B5"));
		assertEquals("70000", changed.get("word N2"));
		assertEquals("-5", changed.get("word SI"));
		assertEquals("1.5", changed.get("word F"));
		assertEquals("ABCD", changed.get("word A"));
		assertEquals("2.5", changed.get("word R"));
		assertEquals(25, plc.word(KncMemory.DM.getCode(), 18));
		assertEquals('A' << 8 | 'B', plc.word(KncMemory.DM.getCode(), 16));
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));

		assertEquals("70000", c.readWord("N2").getValue());
		c.disconnect();
		plc.close();
	}

	@Test
	void bitsOfWordMemoryFollowTheWord() throws Exception {
		KeyencePlc plc = new KeyencePlc(0);
		KncConnector c = new KncConnector();
		c.setPort(plc.getPort());
		c.setPollingTime(100);
		c.setPlcListener(listener);
		c.addGroup(group("DM", KncMemory.DM, false, word("W20", 20, 1, WordFormat.N)));
		// DM word 20 is both a word block and the source of three bit blocks.
		c.addGroup(group("DMBITS", KncMemory.DM, true, bit("W20.3", 20, 3), bit("W20.9", 20, 9), bit("W20.4", 20, 4)));
		c.connect();
		// connected, W20 and three bits give five first events.
		nextReport(5);
		// 1 << 9 | 1 << 3 is 520. That gives wrote, the word change, and bits 3 and 9 turning on,
		// four events; bit 4 stays off and reports nothing.
		c.writeWord("W20", String.valueOf(1 << 9 | 1 << 3));
		Map<String, String> changed = nextReport(4);
		assertEquals("true", changed.get("bit W20.3"));
		assertEquals("true", changed.get("bit W20.9"));
		assertEquals(false, c.readBit("W20.4").isBitOn());
		c.disconnect();
		plc.close();
	}

	@Test
	void keepsRetryingUntilThePlcAnswersThenDisconnects() throws Exception {
		int port;
		// Learns a free port and leaves nothing listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		KncConnector c = connector(port);
		c.connect();
		// While no PLC answers, nothing is reported during 2.5 s, not even a failure.
		assertNull(events.poll(2500, TimeUnit.MILLISECONDS));
		KeyencePlc plc = new KeyencePlc(port);
		// Once a PLC listens on the port, the connector's retries connect and produce the full
		// first report.
		assertTrue(nextReport(12).containsKey("connected PLC001"));
		c.disconnect();
		assertEquals("disconnected PLC001", events.poll(5, TimeUnit.SECONDS));
		plc.close();
	}

	/** A connector polling one word, W20 in DM: one read request a poll cycle. */
	KncConnector oneWord(int port, int pollingTime) {
		KncConnector c = new KncConnector();
		c.setPort(port);
		c.setPollingTime(pollingTime);
		c.setPlcListener(listener);
		c.addGroup(group("DM", KncMemory.DM, false, word("W20", 20, 1, WordFormat.N)));
		return c;
	}

	/** The events up to and including the first that is until. */
	List<String> eventsUntil(String until) throws InterruptedException {
		List<String> got = new ArrayList<>();
		do {
			String e = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(e, "only " + got);
			got.add(e);
		} while (!got.get(got.size() - 1).equals(until));
		return got;
	}

	@Test
	void reportsChangesAgainAfterDisconnectAndConnect() throws Exception {
		KeyencePlc plc = new KeyencePlc(0);
		KncConnector c = oneWord(plc.getPort(), 100);
		c.connect();
		nextReport(2);
		c.disconnect();
		assertEquals("disconnected PLC001", events.poll(5, TimeUnit.SECONDS));
		// connect after disconnect must restart polling and report the write below, while the read
		// count shows that only one polling chain runs.
		c.connect();
		assertEquals("connected PLC001", events.poll(10, TimeUnit.SECONDS));
		c.writeWord("W20", "5");
		Map<String, String> changed = nextReport(2);
		assertEquals("", changed.get("wrote W20"));
		assertEquals("5", changed.get("word W20"));
		// one poll chain: cycles start at least 100 ms apart, so at most 10 of them and one under way in 1 s
		int reads = plc.reads();
		Thread.sleep(1000);
		assertTrue(plc.reads() - reads <= 11, plc.reads() - reads + " reads");
		c.disconnect();
		plc.close();
	}

	@Test
	void reportsALostLinkOncePollsOnceACycleAndNoFailedWrite() throws Exception {
		KeyencePlc plc = new KeyencePlc(0);
		int port = plc.getPort();
		KncConnector c = oneWord(port, 200);
		c.connect();
		nextReport(2);
		for (int i = 0; i < 2; i++) {
			plc.close();
			// Closing the PLC must give exactly one disconnected and no other event before it.
			assertEquals(List.of("disconnected PLC001"), eventsUntil("disconnected PLC001"));
			// A new PLC on the same port; connected must be the first and only event up to that
			// point, on both rounds.
			plc = new KeyencePlc(port);
			assertEquals(List.of("connected PLC001"), eventsUntil("connected PLC001"));
		}
		// cycles start at least 200 ms apart: at most 10 of them, and a cycle under way, in 2 s
		Thread.sleep(2000);
		// plc is the one opened last, so its reads cover its reconnect and the 2 s sleep.
		assertTrue(plc.reads() <= 11, plc.reads() + " reads");

		// after the next read the chain waits an hour, so the write below is the first I/O on a closed link
		c.setPollingTime(3_600_000);
		int reads = plc.reads();
		// Waits up to 10 s for the next read, after which the hour-long polling time holds the
		// chain back.
		for (long end = System.currentTimeMillis() + 10_000; plc.reads() == reads; Thread.sleep(10))
			assertTrue(System.currentTimeMillis() < end, "no poll");
		plc.close();
		// The write meets the closed link: only disconnected is reported, with no wrote, and word
		// 20 of the new PLC stays 0.
		c.writeWord("W20", "7");
		assertEquals(List.of("disconnected PLC001"), eventsUntil("disconnected PLC001"));
		plc = new KeyencePlc(port);
		assertEquals(List.of("connected PLC001"), eventsUntil("connected PLC001"));
		assertEquals(0, plc.word(KncMemory.DM.getCode(), 20));
		c.disconnect();
		plc.close();
	}

	@Test
	void rejectsWhatTheCodeChecks() {
		KncConnector c = connector(1);
		// A second group with the name MR is rejected.
		assertThrows(IllegalArgumentException.class, () -> c.addGroup(group("MR", KncMemory.MR, true)));
		// Two blocks named X in one group are rejected while the group is built, before any
		// connector sees it.
		assertThrows(IllegalArgumentException.class, () -> group("G", KncMemory.MR, true, bit("X", 1, 0), bit("X", 2, 0)));
		assertThrows(IllegalArgumentException.class, () -> c.readBit("NoSuchBit"));
		KncConnector noListener = new KncConnector();
		assertThrows(IllegalArgumentException.class, noListener::connect);
		// Port 1 has no PLC, yet connect is accepted while a second connect is rejected.
		c.connect();
		assertThrows(IllegalArgumentException.class, c::connect);
		assertThrows(IllegalArgumentException.class, () -> c.writeWord("NoSuchWord", "1"));
		c.disconnect();
	}
}
