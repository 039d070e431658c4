/*
 * Base of PLC blocks. Each has an address, a point count of units it occupies (1 by default), a
 * group, a change flag, and package-set pre and next links that chain neighbouring blocks;
 * needNewToken reads that chain.
 */
package kr.tordetor.plc;

/**
 *
 * plc 에서 사용하는 블록. 비트단위, 단어단위
 * 인접한 블록은 같은 구간에 존재한다.
 */
public abstract class PlcBlock implements Cloneable {
	private String plcId = "";
	private int address;
	private int point = 1;
	private String name = "";
	private PlcGroup plcGroup;
	private PlcBlock pre;
	private PlcBlock next;
	private boolean changed;// 데이터가 변경되었는가?

	public String getPlcId() {
		return plcId;
	}

	public void setPlcId(String plcId) {
		this.plcId = plcId;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	PlcBlock getPre() {
		return pre;
	}

	void setPre(final PlcBlock pre) {
		this.pre = pre;
	}

	PlcBlock getNext() {
		return next;
	}

	void setNext(final PlcBlock next) {
		this.next = next;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(final int point) {
		this.point = point;
	}

	public PlcGroup getPlcGroup() {
		return plcGroup;
	}

	public void setPlcGroup(final PlcGroup plcGroup) {
		this.plcGroup = plcGroup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(final int address) {
		this.address = address;
	}

	boolean needNewToken(int gap) {
		// Counts the units between this block's end and the next block's start: address 100 with
		// point 2 and next at 105 leaves 3, which with gap 2 returns true.
		int space = getNext().getAddress() - getAddress() - getPoint();// 두 블록간의 차이
		if (space > gap) {
			return true;
		}
		// A block that is its own next gets space -point, which does not exceed a non-negative gap
		// when point is non-negative, so this check is what returns true for it.
		if (getNext().equals(this)) {// 맨마지막 블록의 Next가 this임.
			return true;
		}
		return false;
	}
}
