/*
 * Reuses AsciiFormat's behaviour, changing only the type code to 0x44 and the log name to "J".
 */
package kr.tordetor.hsms.format;

public class JisFormat extends AsciiFormat {
	public static final int TYPE = 0x44;

	@Override
	public int getType() {
		return TYPE;
	}
	
	@Override
	public String getLogType() {
		return "J";
	}
}
