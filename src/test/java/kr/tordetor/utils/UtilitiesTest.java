/*
 * Checks the utility classes against literal expected values: DateTime and DateUtils date
 * arithmetic and formatting, Linq collectors and comparators, a JSON round trip, JVM facts, the
 * byte buffers and array helpers, Ftil's bit and parsing helpers, and Fojo's toString. The tests
 * share only the LINQ instance and run in any order.
 */
package kr.tordetor.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteOrder;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kr.tordetor.DateTime;
import kr.tordetor.Fojo;
import kr.tordetor.Ftil;
import kr.tordetor.Linq;

import org.junit.jupiter.api.Test;

class UtilitiesTest {
	static final Linq LINQ = Linq.getInstance();

	@Test
	void dateTimeAndDateUtils() {
		DateTime dt = DateTime.from("2024-01-31 10:15:30", "yyyy-MM-dd HH:mm:ss");
		assertEquals("2024-02-29 10:15:30", dt.addMonths(1).toString());
		// addMonths left dt at 2024-02-29 10:15:30, so one more day and two hours give 2024-03-01
		// 12:15:30; the expectations show these calls change dt itself.
		assertEquals("2024-03-01 12:15:30", dt.addDays(1).addHours(2).toString());
		assertEquals("2024-03-01 00:00:00", dt.beginOfDay().toString());
		assertEquals("23:59:59.999", dt.endOfDay().setFormat("HH:mm:ss.SSS").toString());
		assertEquals("2024-05-06 00:00", DateTime.from("20240506", "yyyyMMdd").setFormat("yyyy-MM-dd HH:mm").toString());
		assertEquals(0, DateTime.from("2024-05-06 10:15:30", "yyyy-MM-dd HH:mm:ss").beginOfHour().toInstant().getEpochSecond() % 3600);

		Date d = DateTime.from("2024-05-06 10:00:00", "yyyy-MM-dd HH:mm:ss").toDate();
		// The default format gives 17 digits: date, time to the second, then three millisecond
		// digits.
		assertEquals("20240508100000000", DateUtils.getTime(DateUtils.addDays(d, 2)));
		assertEquals("2024-05-06 13", DateUtils.getTime("yyyy-MM-dd HH", DateUtils.addHours(d, 3)));
		assertEquals(6, DateUtils.getDay(d));
		assertEquals(17, DateUtils.getTime().length());
	}

	@Test
	void linqJsonAndJvm() {
		List<String> words = Stream.of("pear", "fig", "apple", "kiwi").collect(LINQ.toList());
		// Ties keep input order because Stream.sorted is stable: fig(3), pear(4), kiwi(4),
		// apple(5).
		assertEquals(List.of("fig", "pear", "kiwi", "apple"), words.stream().sorted(LINQ.orderAsc(String::length)).toList());
		assertEquals("apple", words.stream().sorted(LINQ.orderDesc(String::length)).findFirst().get());
		Map<Integer, List<String>> byLength = words.stream().collect(LINQ.groupList(String::length));
		assertEquals(List.of("pear", "kiwi"), byLength.get(4));
		assertEquals(4, ((Map<?, ?>) words.stream().collect(LINQ.toMap(x -> x))).size());

		Map<String, Object> map = Map.of("COMMAND", "MOVE", "N", 7, "OK", true);
		// Equality needs 7 to come back as an Integer and true as a Boolean.
		assertEquals(map, JsonUtils.fromJsonString(JsonUtils.toJsonString(map)));

		assertTrue(JvmUtils.platform().contains(":"));
		assertEquals(System.getProperty("java.version"), JvmUtils.version());
		assertTrue(JvmUtils.memMax() > 0 && JvmUtils.threadCount() > 0);
	}

	@Test
	void buffersArraysAndBits() {
		MemoryBuffer mb = new MemoryBuffer(2);
		mb.appendBeInt(0x01020304);
		mb.appendLeUshort(0x0A0B);
		mb.append(0xFF, 0x10);
		mb.appendAscii(4, "AB");
		// Trace: big-endian int 01 02 03 04, little-endian short 0B 0A, two raw bytes, then "AB"
		// space-padded to 4 bytes as 41 42 20 20.
		assertEquals("01 02 03 04 0B 0A FF 10 41 42 20 20 ", mb.toHex());
		// Rewinds to the start so reads replay the appended bytes.
		mb.chgPos(0);
		assertEquals(0x01020304, mb.readBeInt());
		assertEquals(0x0A0B, mb.readLeShort());
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x10 }, mb.read(2));
		assertEquals("AB  ", mb.readAscii(4));

		MinaBuffer le = new MinaBuffer();
		le.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		le.appendInt(1);
		le.appendShort(2);
		// Little-endian puts the low byte first: int 1 is 01 00 00 00, short 2 is 02 00.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 2, 0 }, le.toBytes());

		byte[] ab = { 1, 2 };
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Array.append(ab, new byte[] { 3 }, new byte[] { 4, 5 }));
		byte[] copy = Array.copy(ab);
		copy[0] = 9;
		assertEquals(1, ab[0]);

		byte[] header = new byte[4];
		Ftil.bitMaskSet(header, 3, 7, true);
		assertTrue(Ftil.bitMaskIsSet(header[3], 7));
		Ftil.bitMaskSet(header, 3, 7, false);
		assertFalse(Ftil.bitMaskIsSet(header[3], 7));
		// Surrounding spaces are trimmed; unparsable text and null both give 0.
		assertEquals(12, Ftil.toInt(" 12 "));
		assertEquals(0, Ftil.toInt("x"));
		assertEquals(0, Ftil.toInt(null));
		assertEquals("abc", Ftil.removeR("abcde", 2));
	}

	static class Point extends Fojo {
		int x = 3;
		String name = "p";
	}

	@Test
	void fojoShowsItsFields() {
		// The expected text lists Point's fields in declaration order as name=value.
		assertEquals("Point{x=3, name=p}", new Point().toString());
	}
}
