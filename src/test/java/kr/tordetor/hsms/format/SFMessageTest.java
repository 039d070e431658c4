/*
 * Checks both SFMessage framings. A nested item tree is encoded, framed as HSMS bytes and decoded
 * back value by value. A one-item message framed as SECS bytes has its trailing two-byte checksum
 * compared and verified.
 */
package kr.tordetor.hsms.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SFMessageTest {

	@Test
	void nestedItemsSurviveEncodeAndDecode() {
		SFMessage m = new SFMessage();
		m.setStream(2);
		m.setFunction(41);
		m.setWbit(true);
		m.setSystembyte(77);
		// 11 is the child count added below: ten items plus the nested list, which is child 9,
		// then the last U1, which is child 10.
		Format top = m.add(new ListFormat(11));
		top.add(new AsciiFormat("NAME", "HELLO"));
		top.add(new BinaryFormat(200));
		top.add(new BooleanFormat(true));
		top.add(new Uint1Format(255));
		top.add(new Uint2Format(65535));
		top.add(new Uint4Format(4000000000L));
		top.add(new Int2Format(-5));
		top.add(new Int4Format(-70000));
		top.add(Float4Format.TYPE, 1, "F", "1.5");
		Format inner = top.add(new ListFormat(2));
		inner.add(Int1Format.TYPE, 1, "", "-1");
		inner.add(Float8Format.TYPE, 1, "", "2.25");
		top.add(new Uint1Format(9));
		// encode runs before getLength and the byte arrays are read.
		m.encode();

		byte[] hsms = m.makeHsmsBytesAll();
		// The HSMS bytes start with a four-byte length that does not count itself, so decoding
		// starts at offset 4.
		assertEquals(m.getLength(), hsms.length - 4);
		SFMessage d = new SFMessage();
		d.allocateHsms(d, Arrays.copyOfRange(hsms, 4, hsms.length));
		d.decoding();
		assertEquals("S2F41", d.getSxFx());
		assertTrue(d.isWbit());
		assertEquals(77, d.getSystembyte());
		String[] values = { "HELLO", "200", "1", "255", "65535", "4000000000", "-5", "-70000", "1.5" };
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], d.f(0, i).getValue());
		assertEquals("-1", d.f(0, 9, 0).getValue());
		assertEquals("2.25", d.f(0, 9, 1).getValue());
		assertEquals("9", d.f(0, 10).getValue());
		String log = d.logFormat();
		assertTrue(log.contains("<U4 1 '4000000000'>") && log.contains("<L 2>"), log);
	}

	@Test
	void secsBytesEndWithAChecksumThatIsChecked() {
		SFMessage m = new SFMessage();
		m.setStream(1);
		m.setFunction(3);
		m.add(new Uint4Format(300));
		m.encode();
		byte[] secs = m.makeSecsBytesAll();
		// In SECS framing, one length byte comes first and two checksum bytes come last, so the
		// body is copied from 1 to length minus 2.
		assertEquals(m.getLength(), secs[0]);

		SFMessage d = new SFMessage();
		d.allocateSecs(d, Arrays.copyOfRange(secs, 1, secs.length - 2));
		byte[] sum = Arrays.copyOfRange(secs, secs.length - 2, secs.length);
		assertArrayEquals(m.getCheckSum(), sum);
		d.setChecksum(sum);
		assertTrue(d.isRightChecksum());
		// Raising the second checksum byte by one must make the check fail.
		d.setChecksum(new byte[] { sum[0], (byte) (sum[1] + 1) });
		assertFalse(d.isRightChecksum());
	}
}
