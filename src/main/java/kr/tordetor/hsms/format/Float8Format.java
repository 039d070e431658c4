/*
 * Item type for 8-byte floating-point values. encodeOneValue parses one text value and writes its
 * IEEE 754 bits big-endian through a DataOutputStream. valueCopy decodes getLength() doubles from
 * a received buffer into space-separated text via byte2Float8, with multiple() giving 8 bytes per
 * value.
 */
package kr.tordetor.hsms.format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Float8Format extends AbstractFormat {
	public static final int TYPE = 0x80;

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public String getLogType() {
		return "F8";
	}

	@Override
	protected int multiple() {
		return 8;
	}
	
	@Override
	protected byte[] encodeOneValue(String origin) {
		// Double.parseDouble throws NumberFormatException on non-numeric text, and the exception
		// propagates to the caller.
		double value = Double.parseDouble(origin);
		return double2Byte(value);
	}

	private final String byte2DoubleString(byte[] a8Bytes) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				a8Bytes));
		try {
			// Fewer than eight bytes makes readDouble throw, which gives "0".
			return String.valueOf(dis.readDouble());
		} catch (Exception e) {
			return "0";
		} finally {
			close(dis);
		}
	}

	private final String byte2Float8(byte[] a8Bytes) {
		switch (a8Bytes.length) {
		case 0:
			return "";

		case 8:
			return byte2DoubleString(a8Bytes);
		default:
			byte[] buf = new byte[8];
			StringBuffer sb = new StringBuffer();
			// Bytes past the last full 8-byte group are ignored, so 16 bytes give two values.
			for (int i = 0; i < a8Bytes.length / 8; i++) {
				System.arraycopy(a8Bytes, i * 8, buf, 0, 8);

				sb.append(byte2DoubleString(buf) + " ");
			}
			return sb.toString().trim();
		}
	}

	private byte[] double2Byte(double data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(8);
		try {
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeDouble(data);
			dos.close();
			return out.toByteArray();
		} catch (Exception e) {
			return out.toByteArray();
		} finally {
			close(out);
		}
	}

	@Override
	public int valueCopy(byte[] bytes, int pos) {
		// A length of 2 copies 16 bytes starting at pos and returns pos + 16, where the next item
		// begins.
		int length = getLength() * multiple();
		byte[] buff = new byte[length];
		System.arraycopy(bytes, pos, buff, 0, length);
		setValue(byte2Float8(buff));
		return pos += length;
	}
}
