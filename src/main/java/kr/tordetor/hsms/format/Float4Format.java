/*
 * Item type for 4-byte floating-point values. encodeOneValue parses one text value and writes its
 * IEEE 754 bits big-endian through a DataOutputStream. valueCopy decodes getLength() floats from a
 * received buffer into space-separated text via byte2Float4. Since getLength counts values,
 * multiple() supplies the 4 bytes each one takes.
 */
package kr.tordetor.hsms.format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Float4Format extends AbstractFormat {
	public static final int TYPE = 0x90;

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public String getLogType() {
		return "F4";
	}

	@Override
	protected byte[] encodeOneValue(String origin) {
		// Float.parseFloat throws NumberFormatException on non-numeric text, and the exception
		// propagates to the caller.
		float value = Float.parseFloat(origin);
		return float2Byte(value);
	}

	private byte[] float2Byte(float data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(4);
		try {
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeFloat(data);
			dos.close();
			return out.toByteArray();
		} catch (Exception e) {
			return out.toByteArray();
		} finally {
			close(out);
		}
	}

	private final String byte2FloatString(byte[] a4Bytes) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				a4Bytes));
		try {
			// Fewer than four bytes makes readFloat throw, which gives "0".
			return String.valueOf(dis.readFloat());
		} catch (Exception e) {
			return "0";
		} finally {
			close(dis);
		}
	}

	private final String byte2Float4(byte[] a4Bytes) {
		switch (a4Bytes.length) {
		case 0:
			return "";

		case 4:
			return byte2FloatString(a4Bytes);
		default:
			byte[] buf = new byte[4];
			StringBuffer sb = new StringBuffer();
			// Bytes past the last full 4-byte group are ignored, so 9 bytes give two values.
			for (int i = 0; i < a4Bytes.length / 4; i++) {
				System.arraycopy(a4Bytes, i * 4, buf, 0, 4);

				sb.append(byte2FloatString(buf) + " ");
			}
			return sb.toString().trim();
		}
	}

	@Override
	public int valueCopy(byte[] bytes, int pos) {
		// The byte count is the element count times 4. A length of 3 copies 12 bytes starting at
		// pos and returns pos + 12, where the next item begins.
		int length = getLength() * multiple();
		byte[] buff = new byte[length];
		System.arraycopy(bytes, pos, buff, 0, length);
		setValue(byte2Float4(buff));
		return pos += length;
	}

	@Override
	protected int multiple() {
		return 4;
	}
}
