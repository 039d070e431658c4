/*
 * Package helpers that encode and decode strings under a charset named at each call, and copy byte
 * arrays.
 */
package kr.tordetor.fmq;

import java.nio.charset.Charset;

import kr.tordetor.utils.Array;

class Utils {

	private Utils() {
	}

	static byte[] encode(String s, String charset) {
		return s.getBytes(Charset.forName(charset));
	}

	static String decode(byte[] bs, String charset) {
		return new String(bs, Charset.forName(charset));
	}

	static byte[] arraycopy(byte[] bs) {
		return Array.copy(bs);
	}
}
