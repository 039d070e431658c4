/*
 * Holds one PLC bit and its index. setBitOn flags a change only when the value differs, and copy
 * yields the shallow clone handed to listeners and writes.
 */
package kr.tordetor.plc;

/**
 * 비트단위 블록
 */
public abstract class BitBlock extends PlcBlock implements Cloneable {
	private boolean bitOn;
	private int bitIndex;

	public int getBitIndex() {
		return bitIndex;
	}

	public void setBitIndex(int bitIndex) {
		this.bitIndex = bitIndex;
	}

	public void setBitOn(final boolean bitOn) {
		// Recomputed on each call, so setting the same value again clears a change not yet
		// reported.
		setChanged(bitOn != isBitOn());
		this.bitOn = bitOn;
	}

	public boolean isBitOn() {
		return this.bitOn;
	}

	/**
	 * 주어진 비트 값을 bitOn 으로 설정함
	 * 
	 * @param on
	 */
	public abstract void decode(boolean on);

	public BitBlock copy() {
		try {
			return (BitBlock) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("BitBlock copy error");
		}
	}
}
