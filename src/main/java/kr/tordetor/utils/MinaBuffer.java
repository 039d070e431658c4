/*
 * Wraps a MINA IoBuffer that grows on demand and is big-endian unless setByteOrder changes it.
 * Appends and reads share one position, and each append advances it, so changePos or zeroPos must
 * move the position back before written data can be read. toBytes and length treat the current
 * position as the end of the data.
 */
package kr.tordetor.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import kr.tordetor.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Apache MINA 의 IoBuffer 를 감싼 자동 확장 버퍼
 */
public class MinaBuffer {
	private static Logger logger = Logger.getLogger();
	private IoBuffer bb;

	public void setByteOrder(ByteOrder byteOrder) {
		bb.order(byteOrder);
	}
	public ByteOrder getByteOrder() {
		return bb.order();
	}

	public MinaBuffer() {
		this(1024);
	}
	public void appendShort(int i) {
		// Writes the low 16 bits in the buffer's current byte order, cutting off higher bits:
		// 70000 becomes 4464.
		bb.putShort( (short)i );
	}
	/**
	 * Writes the low 16 bits little-endian, low byte first, whatever the buffer's byte order.
	 */
	public void appendLeUshort(int i) {
		// For example, 0x1234 is appended as 34 12.
		append((byte) i, (byte) (i >> 8));
	}
	public int readShort() {
		return bb.getShort();
	}

	public MinaBuffer(int capa) {
		bb = IoBuffer.allocate(capa);
		bb.setAutoExpand(true);
		bb.order( ByteOrder.BIG_ENDIAN );
	}
	public void append(byte... bs) {
		append( bs, 0, bs.length );
	}
	public void appendInt(int i) {
		bb.putInt(i);
	}
	public void appendLong(long l) {
		bb.putLong(l);
	}
	/**
	 * 기본 문자셋으로 인코딩한 문자열을 length 크기로 추가 (남는 자리는 공백, 넘치면 잘림)
	 * @param length 추가할 바이트 수
	 * @param s 추가할 문자열
	 */
	public void appendAscii(int length, String s) {
		// With length 5 and "AB", this appends 41 42 20 20 20.
		byte bs[] = new byte[length];
		for( int i=0; i<bs.length; i++ ){
			bs[i] = 0x20;
		}
		byte[] bs1 = s.getBytes();
		int min = Math.min(bs1.length, length);
		System.arraycopy(bs1, 0, bs, 0, min);
		append(bs, 0, length);
	}
	public void appendAscii(int length, String s, String charsetName) {
		byte bs[] = new byte[length];
		for( int i=0; i<bs.length; i++ ){
			bs[i] = 0x20;
		}
		try {
			byte[] bs1 = s.getBytes(charsetName);
			int min = Math.min(bs1.length, length);
			System.arraycopy(bs1, 0, bs, 0, min);
		} catch (UnsupportedEncodingException e) {
			// If the charset name is unknown, the error is only logged and the field is appended
			// as all spaces.
			logger.e(e);
		}

		append(bs, 0, length);
	}
	public void append(byte[] bs, int offset, int length) {
		bb.put(bs, offset, length);
	}
	public int getPos() {
		return bb.position();
	}
	public byte[] read(int size) {
		byte bs[] = new byte[size];
		bb.get(bs);
		return bs;
	}
	public void changePos(int pos) {
		bb.position(pos);
	}
	public int readInt() {
		return bb.getInt();
	}
	public long readLong(){
		return bb.getLong();
	}
	public String readAscii(int size) {
		return readAscii(size, Charset.defaultCharset().toString());
	}
	public String readAscii(int size, String charsetName){
		byte[] bs = read(size);
		for( int i = 0; i<bs.length; i++ ){
			// Zero bytes become spaces before decoding, so zero-padded fields read like
			// space-padded ones; an unknown charset falls back to the platform default.
			if( bs[i] == 0 ) bs[i] = ' ';
		}
		try {
			return new String(bs, charsetName);
		} catch (UnsupportedEncodingException e) {
			return new String(bs);
		}
	}
	public void zeroPos() {
		bb.rewind();
	}
	public void clear() {
		// sweep resets the position to 0 and fills the contents with zeros.
		bb.sweep();
	}
	public synchronized byte[] toBytes() {
		byte bb1[] = new byte[length()];
		// getSlice copies from index 0 without moving the position, so after the position has been
		// moved back only that prefix is returned.
		bb.getSlice(0, bb1.length).get(bb1);
		return bb1;
	}

	public String toHex() {
		return StringUtils.toHex2String(toBytes());
	}
	public int length() {
		return getPos();
	}
}
