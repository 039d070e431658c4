/*
 * Converts between a word block's value text and its word bytes, choosing the layout by format and
 * point count; numbers are byte-reversed around BitUtils calls, while ASCII text is space-padded
 * and optionally passed through middle2.
 */
package kr.tordetor.plc.smlp;

import kr.tordetor.plc.WordBlock;
import kr.tordetor.plc.WordFormat;
import kr.tordetor.utils.BitUtils;

public class KncWordBlock extends WordBlock {

	@Override
	public String toString() {
		KncGroup g = (KncGroup) getPlcGroup();
		return String.format("%s[%s.%d] %s %s %s", g == null ? "" : g.getMemory(), getAddress(), getPoint(), getName(), getValue(),
				getPlcId());
	}

	@Override
	public void decode(byte... bs) {
		// The same array is kept as raw bytes, so the ASCII branch's zero-to-space change shows
		// there too.
		setRawBytes(bs);
		// For N and SI a point count other than 1 or 2 sets no value.
		if (getFormat() == WordFormat.N) {
			if (getPoint() == 1)
				setDecodeValue(String.valueOf(BitUtils.getUshort(BitUtils.reverse(bs))));
			else if (getPoint() == 2)
				setDecodeValue(String.valueOf(BitUtils.getInt(BitUtils.reverse(bs))));
		} else if (getFormat() == WordFormat.SI) {
			if (getPoint() == 1)
				setDecodeValue(String.valueOf(BitUtils.getShort(BitUtils.reverse(bs))));
			else if (getPoint() == 2)
				setDecodeValue(String.valueOf(BitUtils.getInt(BitUtils.reverse(bs))));
		} else if (getFormat() == WordFormat.F) {
			setDecodeValue(String.valueOf(BitUtils.getFloat(BitUtils.reverse(bs))));
		} else {
			// 0 바이트를 공백으로 바꾸고, 필요하면 중간 2바이트를 스왑한다.
			for(int i=0;i<bs.length;i++)
				if(bs[i]==0) bs[i] = (byte)0x20;
			byte[] swap = isAsciiSwap() ? BitUtils.middle2(bs) : bs;
			// new String uses the platform default charset.
			setDecodeValue(new String(swap));
		}
	}

	@Override
	public byte[] encode() {
	    // Numbers are sent without the ratio applied; N or SI with another point count falls
	    // through to the text path.
	    if(getFormat() == WordFormat.N){
	        if(getPoint()==1)
                return BitUtils.reverse(BitUtils.putUshort(getOrgIntValue()));
            else if(getPoint()==2)
                return BitUtils.reverse(BitUtils.putInt(getOrgIntValue()));
        }else if(getFormat() == WordFormat.SI){
            if(getPoint()==1)
                return BitUtils.reverse(BitUtils.putShort(getOrgIntValue()));
            else if(getPoint()==2)
                return BitUtils.reverse(BitUtils.putInt(getOrgIntValue()));
        }else if(getFormat() == WordFormat.F){
            return BitUtils.reverse(BitUtils.putFloat(Float.parseFloat(getOrgValue())));
        }

        byte[] asc = getValue().getBytes();
        // Text is cut or space-padded to point*2 bytes: point 2 with AB gives A, B, space, space;
        // ABCDEF gives ABCD.
        byte[] pad = new byte[getPoint()*2];
        for(int i=0;i<pad.length;i++)
        	pad[i] = 0x20;
        System.arraycopy(asc,0,pad,0,asc.length > pad.length ? pad.length : asc.length);
		return isAsciiSwap() ? BitUtils.middle2(pad) : pad;
	}

}
