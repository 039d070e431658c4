/*
 * Converts numbers to big-endian byte arrays through DataOutputStream, along with a
 * space-separated list of unsigned 4-byte values. uint4ToByte keeps the low four bytes of each
 * value's eight-byte form, so "1 256" becomes 00 00 00 01 00 00 01 00.
 */
package kr.tordetor.hsms.format;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import kr.tordetor.utils.StreamUtils;

class ObjectConverter {
	final static String SPACE = " "; 
	
	public final static byte[] uint4ToByte(String data) {
		String[] parts = data.split(SPACE);
		byte[] result = new byte[parts.length * 4];
		for (int i = 0; i < parts.length; i++) {
			byte[] converted = long2Byte(Long.parseLong(parts[i]));
			// Bytes 4 to 7 of the eight-byte big-endian form are the low 32 bits, so values
			// outside 0..4294967295 wrap.
			System.arraycopy(converted, 4, result, i*4, 4);
		}
		return result;
	}
	
	public final static byte[] int2Byte(int i) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(4);
		try {
			DataOutputStream dos = new DataOutputStream(buffer);
			dos.writeInt(i);
			dos.close();
			return buffer.toByteArray();
		} catch (Exception e) {
			return buffer.toByteArray();
		} finally {
			StreamUtils.quietClose(buffer);
		}
	}

	public static final byte[] short2Byte(short value) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(2);
		try {
			DataOutputStream dos = new DataOutputStream(buffer);
			dos.writeShort(value);
			dos.close();
			return buffer.toByteArray();
		} catch (Exception e) {
			return buffer.toByteArray();
		} finally {
			StreamUtils.quietClose(buffer);
		}
	}
	
	public final static byte[] long2Byte(long value) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(8);
		try {
			DataOutputStream dos = new DataOutputStream(buffer);
			dos.writeLong(value);
			dos.close();
			return buffer.toByteArray();
		} catch (Exception e) {
			return buffer.toByteArray();
		} finally {
			StreamUtils.quietClose(buffer);
		}
	}
}
