package kr.tordetor.plc;

/**
 * One read request's span: point units from address on.
 */
public class PlcToken {
	private final int address;
	private final int point;

	public PlcToken(int address, int point) {
		this.address = address;
		this.point = point;
	}

	public int getAddress() {
		return address;
	}

	public int getPoint() {
		return point;
	}

	@Override
	public String toString() {
		return String.format("Token address:%d point:%d", address, point);
	}
}
