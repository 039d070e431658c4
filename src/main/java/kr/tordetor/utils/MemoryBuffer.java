package kr.tordetor.utils;

/**
 * MinaBuffer with the int-per-byte appends and the big/little-endian reads its callers use.
 */
public class MemoryBuffer extends MinaBuffer {

	public MemoryBuffer() {
		super();
	}

	public MemoryBuffer(int capa) {
		super(capa);
	}

	/**
	 * Each int is appended as one byte, e.g. append(0, 0) adds two zero bytes.
	 */
	public void append(int... bytes) {
		for (int b : bytes)
			append(new byte[] { (byte) b });
	}

	public void chgPos(int pos) {
		changePos(pos);
	}

	public void appendBeInt(int i) {
		appendInt(i);
	}

	public int readBeInt() {
		return readInt();
	}

	/**
	 * Reads two bytes, low byte first, as an unsigned value.
	 */
	public int readLeShort() {
		byte[] bs = read(2);
		return (bs[0] & 0xff) | ((bs[1] & 0xff) << 8);
	}
}
