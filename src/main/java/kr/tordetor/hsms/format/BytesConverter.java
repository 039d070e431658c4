/*
 * Turns big-endian byte arrays into decimal text for the format classes' valueCopy methods. Each
 * byte2* text method splits its input into fixed-width groups, reads each group through a
 * DataInputStream and joins the numbers with single spaces. The fixed-width readers (byte2Short,
 * byte2Int, byte2Long, byte2ReadUShortString) return zero, or "0", when their input is too short
 * instead of throwing. Empty input gives an empty string, and in the multi-group branches any
 * bytes past the last full group are ignored.
 */
package kr.tordetor.hsms.format;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import kr.tordetor.utils.StreamUtils;

class BytesConverter {
	static final String SPACE = " ";

	/**
	 * @param aBytes - Byte Array
	 * @return long Value
	 */
	public static final long byte2Long(byte[] aBytes) {
		// Reads the first 8 bytes as a signed big-endian long. With fewer than 8 bytes, readLong
		// throws EOFException, which is caught here, so the result is 0.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				aBytes));
		try {
			return dis.readLong();
		} catch (Exception e) {
			return 0L;
		} finally {
			StreamUtils.quietClose(dis);
		}
	}

	private static final String byte2ReadUShortString(byte[] a2Bytes) {
		// Returns the first two bytes as an unsigned decimal in 0..65535, so FF FE gives 65534.
		// Input shorter than two bytes gives "0".
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				a2Bytes));
		try {
			return String.valueOf(dis.readUnsignedShort());
		} catch (Exception e) {
			return "0";
		} finally {
			StreamUtils.quietClose(dis);
		}
	}

	private static final String byte2IntString(byte a1Byte) {
		// Masking undoes sign extension, and values of 0x80 and up are then moved back down by
		// 256. For example, 0xFE is 254, and 254 - 255 - 1 gives -2.
		int result = a1Byte & 0xFF;
		if (result >= 0x80)
			return String.valueOf(result - 0xFF - 1);
		return String.valueOf(result);
	}

	public static final String byte2ByteString(byte aByte) {
		// Unsigned view of one byte: (byte) 0xFE gives 254.
		return String.valueOf(aByte & 0xFF);
	}

	public static final String byte2Uint1(byte[] a1Bytes) {
		switch (a1Bytes.length) {
		case 0:
			return "";
		case 1:
			return byte2ByteString(a1Bytes[0]);
		default:
			// Each number is followed by a space and trim drops the last one, so {1, (byte) 200}
			// gives "1 200".
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < a1Bytes.length; i++) {
				sb.append(byte2ByteString(a1Bytes[i]) + SPACE);
			}
			return sb.toString().trim();
		}
	}

	public static final String byte2Uint2(byte[] a2Bytes) {
		switch (a2Bytes.length) {
		case 0:
			return "";
		case 2:
			return byte2ReadUShortString(a2Bytes);
		default:
			byte[] buf = new byte[2];
			StringBuffer sb = new StringBuffer();
			// Integer division drops a trailing odd byte, so three bytes give one value.
			for (int i = 0; i < a2Bytes.length / 2; i++) {
				System.arraycopy(a2Bytes, i * 2, buf, 0, 2);

				sb.append(byte2ReadUShortString(buf) + SPACE);
			}
			return sb.toString().trim();
		}
	}

	public static String stringValue(long aNum) {
		return String.valueOf(aNum);
	}

	public static final String byte2Uint4(byte[] aBytes) {
		// the 4 bytes go into the low half of an 8-byte buffer so they read as an unsigned value
		byte[] buf = new byte[8];

		switch (aBytes.length) {
		case 0:
			return "";

		case 4:
			System.arraycopy(aBytes, 0, buf, 4, 4);
			return stringValue(byte2Long(buf));
		default:
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < aBytes.length / 4; i++) {
				// buf is reused and only its low four bytes are rewritten, so the upper four stay
				// zero for every group.
				System.arraycopy(aBytes, i * 4, buf, 4, 4);
				
				sb.append(stringValue(byte2Long(buf)) + SPACE);
			}
			return sb.toString().trim();
		}
	}

	public static final String byte2Uint8(byte[] aBytes) {
		switch (aBytes.length) {
		case 0:
			return "";

		case 8:
			// An all-0xFF array reads as -1 here and prints as 18446744073709551615.
			return Long.toUnsignedString(byte2Long(aBytes));
		default:
			byte[] buf = new byte[8];
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < aBytes.length / 8; i++) {
				System.arraycopy(aBytes, i * 8, buf, 0, 8);

				sb.append(Long.toUnsignedString(byte2Long(buf)));
				sb.append(SPACE);
			}
			return sb.toString().trim();
		}
	}

	public static final String byte2Int1(byte[] aBytes) {
		switch (aBytes.length) {
		case 0:
			return "";
		case 1:
			return byte2IntString(aBytes[0]);
		default:
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < aBytes.length; i++) {
				sb.append(byte2IntString(aBytes[i]) + SPACE);
			}
			return sb.toString().trim();
		}
	}

	public static final String byte2Int2(byte[] aBytes) {
		switch (aBytes.length) {
		case 0:
			return "";
		case 2:
			// byte2Short reads the pair as signed, so FF FF gives "-1".
			return String.valueOf(byte2Short(aBytes));
		default:
			byte[] buf = new byte[2];
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < aBytes.length / 2; i++) {
				System.arraycopy(aBytes, i * 2, buf, 0, 2);
				// Adding a short to a String concatenates its decimal form, so FF FF appends "-1
				// ".
				sb.append(byte2Short(buf) + SPACE);
			}
			return sb.toString().trim();
		}
	}

	public static final String byte2Int4(byte[] aBytes) {
		switch (aBytes.length) {
		case 0:
			return "";
		case 1:
			return String.valueOf(byte2Int(aBytes));
		default:
			byte[] buf = new byte[4];
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < aBytes.length / 4; i++) {
				// Each 4-byte group is read as a signed big-endian int.
				System.arraycopy(aBytes, i * 4, buf, 0, 4);
				sb.append(byte2Int(buf) + SPACE);
			}
			return sb.toString().trim();
		}
	}

	public static final String byte2Int8(byte[] aBytes) {
		// Signed, unlike byte2Uint8.
		byte[] buf = new byte[8];
		StringBuffer sb = new StringBuffer();
		// There is no empty case: an empty array runs zero iterations and returns an empty string.
		for (int i = 0; i < aBytes.length / 8; i++) {
			System.arraycopy(aBytes, i * 8, buf, 0, 8);
			sb.append(byte2Long(buf) + SPACE);
		}
		return sb.toString().trim();
	}

	/**
	 * Signed big-endian read of the first two bytes; fewer than two bytes gives 0.
	 */
	public static final short byte2Short(byte[] aBytes) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				aBytes));
		try {
			return dis.readShort();
		} catch (Exception e) {
			return 0;
		} finally {
			StreamUtils.quietClose(dis);
		}
	}

	/**
	 * Signed big-endian read of the first four bytes; fewer than four bytes gives 0.
	 */
	public static final int byte2Int(byte[] aBytes) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				aBytes));
		try {
			return dis.readInt();
		} catch (Exception e) {
			return 0;
		} finally {
			StreamUtils.quietClose(dis);
		}
	}
}
