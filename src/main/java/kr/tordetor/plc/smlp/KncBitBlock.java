/*
 * Shows a bit block as memory area, address, hexadecimal bit index, name, state and PLC id; decode
 * only stores the bit.
 */
package kr.tordetor.plc.smlp;

import kr.tordetor.plc.BitBlock;

public class KncBitBlock extends BitBlock {

	@Override
	public String toString() {
		KncGroup g = (KncGroup) getPlcGroup();
		return String.format("%s[%s.%X] %s %s %s", g == null ? "" : g.getMemory(), getAddress(), getBitIndex(), getName(), isBitOn(),
				getPlcId());
	}

	@Override
	public void decode(boolean bitOn) {
		setBitOn(bitOn);
	}

}
