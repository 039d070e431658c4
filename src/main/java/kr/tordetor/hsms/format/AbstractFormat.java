/*
 * Holds the behavior shared by every item format: name, declared length, raw value, alias map,
 * parent and owning SFMessage, plus the byte encoding and decoding that subclasses plug into
 * through getType, encodeOneValue, valueCopy and multiple. Encoding writes a header byte equal to
 * the type code plus the count of length bytes, then one to three length bytes, then the values
 * padded or cut to length times multiple. Decoding reads the same header, turns the byte length
 * into an element count and hands the rest to valueCopy. Values are kept as space-separated text,
 * and reads go through the alias map, so getValue can differ from getOriginValue.
 */
package kr.tordetor.hsms.format;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.tordetor.Ftil;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.ConstUtils;
import kr.tordetor.utils.MemoryBuffer;
import kr.tordetor.utils.StreamUtils;

import org.jdom.Element;

public abstract class AbstractFormat implements Format {
	/**
	 * Fixed indent that starts every log line; tab adds the per-level spaces after it.
	 */
	private static final String SPACE19 = "                   ";

	protected static final String XXXXX_DIFF_FORMAT = "xxxxx Different Format";
	protected static final String XXXXX_STRICT_VALUE_MISMATCH = "xxxxx StrictValue mismatch";

	protected static final String SPACE = " ";

	/**
	 * Maps raw values to display names, filled from the library element's values and aliasvalues
	 * attributes; copyNames and clone share this map rather than copying it.
	 */
	protected Map<String, String> aliasValues = new HashMap<String, String>();

	private String name = "";
	private String aliasName;

	private int length;
	private String originValue = "";
	private int level;

	private boolean fixedLength = true;
	private boolean strictValue = false;

	private Format parent;

	protected static String LENGTH = "length";
	protected static String NAME = "name";
	protected static String FIXED = "fixed";
	protected static String VALUES = "values";
	protected static String ALIASVALUE = "aliasvalues";
	protected static String STRICT_VALUE = "strictvalue";

	private String comment = "";

	/**
	 * Suffix that cloneIndexed appends to tell repeated copies apart; getFullName is the name
	 * followed by this suffix.
	 */
	protected String attachIndex = "";

	private SFMessage message;

	/**
	 * Fills the value from bs starting at pos, using the length already set, and returns the
	 * position just after the bytes it consumed.
	 */
	public abstract int valueCopy(byte[] bs, int pos);

	/*
	 * 여러배 인코딩 할때 1보다 큰수를 적는다. 예: unicode 유니코드 구현시 2로 한다.
	 */
	protected int multiple() {
		return 1;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public Format idx(int... idx) {
		return getByIndex(idx);
	}

	public boolean isStrictValue() {
		return strictValue;
	}

	public void setStrictValue(boolean strictValue) {
		this.strictValue = strictValue;
	}

	@Override
	public void setAttachIndex(String attachIndex) {
		this.attachIndex = attachIndex;
	}

	@Override
	public String getAttachIndex() {
		return attachIndex;
	}

	@Override
	public String getAliasName() {
		return aliasName;
	}

	@Override
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	@Override
	public SFMessage getMessage() {
		return message;
	}

	@Override
	public void setFixedLength(boolean fixedLength) {
		this.fixedLength = fixedLength;
	}

	@Override
	public boolean isFixedLength() {
		return fixedLength;
	}

	@Override
	public void duplicateChildren(int count) {
		Assert.fail("Need implement duplicateChildren");
	}

	@Override
	public void setMessage(SFMessage message) {
		this.message = message;
	}

	/**
	 * Gives require this format's name and index suffix, and registers it by name in require's own
	 * message, which must not be null. Both formats then share one alias map, so later alias
	 * changes show in both.
	 */
	@Override
	public Format copyNames(Format require) {
		require.setName(this.getName());
		require.setAttachIndex(this.getAttachIndex());
		require.getMessage().addName(require);
		((AbstractFormat) require).aliasValues = aliasValues;
		return require;
	}

	@Override
	public boolean hasChildren() {
		return this.getChildren().size() > 0;
	}

	@Override
	public boolean hasName() {
		if (this.getName() == null) {
			return false;
		}

		if (this.getName().trim().length() < 1) {
			return false;
		}

		return true;
	}

	@Override
	public boolean isListFormat() {
		return false;
	}

	@Override
	public Format getByIndex(int index) {

		return getByIndex(new int[] { index });
	}

	/**
	 * A list format steps into its child at each index, while the first non-list format reached
	 * answers with a clone whose value is the index-th space-separated token, ignoring any indexes
	 * left. For example, indexes (2, 1) on a list whose third child holds "10 20 30" return a
	 * clone valued "20". A bad index is caught, noted in the comment, and yields null.
	 */
	@Override
	public Format getByIndex(int... indexes) {
		try {
			Format format = this;
			for (int index : indexes) {
				if (!format.isListFormat()) {
					Format clone = (Format) format.clone();
					clone.setValue(clone.getValue().split(SPACE)[index]);
					return clone;
				} else {
					format = format.getChild(index);
				}
			}
			return format;
		} catch (Exception e) {
			this.setComment("getByIndex error " + e);
			return null;
		}
	}

	@Override
	public Format getFirstList() {
		for (Format f : getChildren()) {
			if (f instanceof ListFormat) {
				return f;
			}
		}
		return null;
	}

	@Override
	public Format getFirstChild() {
		return (getChildren().size() < 1) ? null : getChildren().get(0);
	}

	@Override
	public Format getChild(int index) {
		return getChildren().get(index);
	}

	/**
	 * Example: length 5 with value "1 2 3" gives 3, and length 2 with the same value gives 2.
	 */
	protected int getLowerLoopCountBetweenLengthAndSplits(String[] splits) {

		// Splitting an empty value yields a single empty token, which counts as zero values.
		if (splits.length == 1 && splits[0].equals("")) {
			return 0;
		}

		/*
		 * 길이와 값 개수 중 작은 쪽을 사용한다.
		 */
		return getLength() > splits.length ? splits.length : getLength();
	}

	/**
	 * Ties format to this format's message and registers it there when its name is not blank; the
	 * base class keeps no child list, so the format is only returned, not stored.
	 */
	@Override
	public Format add(Format format) {
		format.setMessage(this.getMessage());
		if (this.getMessage() != null && format.hasName()) {
			this.getMessage().addName(format);
		}

		return format;
	}

	@Override
	public Format add(int type, int length, String name, int value) {
		return add(type, length, name, String.valueOf(value));
	}

	@Override
	public Format add(int type, int length, String name, String value) {
		Format format = Formatter.newInstance(type);
		format.setLength(length);
		format.setName(name);
		format.setValue(value);
		return add(format);
	}

	/**
	 * Object.clone copies fields shallowly, so the alias map and message are shared; the copy is
	 * then cut from its parent. On failure the reason goes into this format's comment and null is
	 * returned.
	 */
	@Override
	public Object clone() {
		try {
			Format clone = (Format) super.clone();
			return detach(clone);
		} catch (CloneNotSupportedException e) {
			this.setComment(e.getMessage());
			return null;
		}
	}

	protected Format detach(Format format) {
		format.setParent(null);
		return format;
	}

	/**
	 * Puts newFormat at origin's position in this format's parent's child list. This format must
	 * have a parent whose list holds origin, because an indexOf result of -1 makes remove throw.
	 */
	@Override
	public void replace(Format origin, Format newFormat) {
		newFormat.setParent(origin.getParent());
		int index = getParent().getChildren().indexOf(origin);
		getParent().getChildren().remove(index);
		getParent().getChildren().add(index, newFormat);
	}

	/**
	 * Uses the alias name first, then the log type when the name is null or blank. Otherwise it
	 * uses the full name with its index suffix when attachIndex is true, or the bare name.
	 */
	protected String elementName(boolean attachIndex) {
		if (null != getAliasName()) {
			return getAliasName();
		}
		if (null == getName()) {
			return getLogType();
		}
		if (getName().trim().equals("")) {
			return getLogType();
		}
		return attachIndex ? getFullName() : getName();
	}

	/**
	 * The 2 and 3 byte forms are right-aligned into a zeroed four-byte buffer so byte2Int sees a
	 * whole int. Any length other than 1 or 2 takes the three-byte path.
	 */
	private int getLength4Type(int length, byte[] bs, int pos) {
		byte[] temp = new byte[4];
		switch (length) {
		case 1:
			return bs[pos] & 0xFF;
		case 2:
			System.arraycopy(bs, pos, temp, 2, 2);
			return BytesConverter.byte2Int(temp);
		default:
			System.arraycopy(bs, pos, temp, 1, 3);
			return BytesConverter.byte2Int(temp);
		}
	}

	// 바이트 길이를 요소 개수로 환산한다.
	private int reductionDecodeLength(int length) {
		// 8-byte types divide by 8, 2-byte types by 2 and 4-byte types by 4; every other type
		// keeps the byte count. For example, 16 bytes of an Int4 item become a length of 4.
		switch (getType()) {
		case Int8Format.TYPE:
		case Float8Format.TYPE:
		case Uint8Format.TYPE:
			return length / 8;
		case Int2Format.TYPE:
		case Uint2Format.TYPE:
			return length / 2;
		case Int4Format.TYPE:
		case Float4Format.TYPE:
		case Uint4Format.TYPE:
			return length / 4;
		default:
			return length;
		}
	}

	/**
	 * A header of type plus 1 or plus 2 means one or two length bytes, and any other header byte
	 * is treated as three. pos moves past the header and its length bytes before valueCopy, which
	 * returns the position after the payload.
	 */
	int decoding(byte[] bs, int pos) {
		int type = bs[pos] & 0xff;

		if (type == (this.getType() + 0x01)) { // length bytes = 1

			setLength(reductionDecodeLength(getLength4Type(0x01, bs, ++pos)));
			++pos;
		} else if (type == (this.getType() + 0x02)) { // length bytes = 2

			setLength(reductionDecodeLength(getLength4Type(0x02, bs, ++pos)));
			pos += 2;
		} else { // length bytes = 3

			setLength(reductionDecodeLength(getLength4Type(0x03, bs, ++pos)));
			pos += 3;
		}

		pos = valueCopy(bs, pos);

		return pos;
	}

	/**
	 * Returns a new empty list on each call, so a leaf has no children, and anything added to or
	 * cleared from the result is not kept.
	 */
	@Override
	public List<Format> getChildren() {
		return new ArrayList<Format>();
	}

	@Override
	public int getLength() {
		return this.length;
	}

	@Override
	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getValue() {
		return this.getAliasValue();
	}

	@Override
	public String getOriginValue() {
		return this.originValue;
	}

	@Override
	public String getTrimValue() {
		return this.getAliasValue().trim();
	}

	protected boolean hasAlias() {
		return (this.aliasValues.size() > 0);
	}

	/**
	 * Returns the mapped name when the raw value is a key, else the raw value. For example, values
	 * "0,1" with aliases "OFF,ON" turn raw "1" into "ON" and leave raw "2" unchanged.
	 */
	protected String getAliasValue() {
		if (!hasAlias()) {
			this.getOriginValue();
		}

		boolean contains = this.aliasValues.containsKey(this.originValue);

		return contains ? this.aliasValues.get(this.originValue) : this.originValue;
	}

	/**
	 * Parses the aliased value, so a mapped alias that is not numeric throws
	 * NumberFormatException; a zero length fails the assertion first.
	 */
	@Override
	public int getIntValue() {
		Assert.isTrue(getLength() > 0, "Length is 0 --> intValue error");
		return Integer.parseInt(this.getAliasValue());
	}

	@Override
	public void setValue(String value) {
		// Null becomes "" for ASCII formats and "0" for all others, so this path never stores
		// null.
		if (value == null) {
			if (this.isAsciiFormat()) {
				value = "";
			} else {
				value = "0";
			}
		}
		setOriginValue(value);
	}

	private void setOriginValue(String originValue) {
		this.originValue = originValue;
	}

	@Override
	public void setIntValue(int value) {
		this.originValue = String.valueOf(value);
	}

	abstract public String getLogType();

	/**
	 * Builds the log type, length, V for variable length, the full name when it is not empty, the
	 * raw value in quotes, and the aliased value in brackets when aliases exist.
	 */
	public String treeString() {
		String name = ((this.getFullName() != null && !(this.getFullName().equals(""))) ? this.getFullName() + " " : "");
		String orgV = this.getOriginValue();
		String fixed = this.isFixedLength() ? "" : "V";
		String aliasV = (aliasValues.size() > 0 ? Ftil.fff(" [*%s]", this.getAliasValue()) : "");

		return Ftil.fff("%s %s%s %s'%s'%s", getLogType(), getLength(), fixed, name, orgV, aliasV);
	}

	/**
	 * With level 2 the result is 19 + 8 = 27 spaces.
	 */
	protected String tab(int level) {
		String temp = SPACE19;
		for (int i = 0; i < level; ++i) {
			temp += "    ";
		}
		return temp;
	}

	@Override
	public String logFormat() {
		return Ftil.fff("%s<%s> %s%s", this.tab(this.getLevel()), this.treeString(), getComment(), ConstUtils.NEWLINE);
	}

	public int getLevel() {
		return level;
	}

	@Override
	public void setIndex(int level) {
		this.level = level;
	}

	/**
	 * Loads name, text value, length, fixed and strictvalue in that order, then the alias pairs. A
	 * missing attribute makes getAttribute return null and the call throw; the error goes into the
	 * comment and null is returned, while fields already set stay changed.
	 */
	@Override
	public Format fromLibrary(Element element) {
		try {
			this.setName(element.getAttribute(NAME).getValue());
			this.setValue(null == element.getText() ? "" : element.getText());
			this.setLength(element.getAttribute(LENGTH).getIntValue());
			this.setFixedLength(element.getAttribute(FIXED).getBooleanValue());
			this.setStrictValue(element.getAttribute(STRICT_VALUE).getBooleanValue());

			this.setAliasValues(element);

			return this;
		} catch (Exception e) {
			this.setComment(e.toString());
			return null;
		}
	}

	/**
	 * Pairs the comma-separated values and aliasvalues by position and skips blank keys. Keys are
	 * stored untrimmed, so " 1" and "1" differ. Once values is present, aliasvalues must be
	 * present too.
	 */
	void setAliasValues(Element element) {
		if (null == element.getAttribute(VALUES)) {
			return;
		}

		String values = element.getAttribute(VALUES).getValue();
		String aliases = element.getAttribute(ALIASVALUE).getValue();
		String[] keys = values.split(",");
		String[] vs = aliases.split(",");
		for (int i = 0; i < keys.length; ++i) {
			if (keys[i].trim().length() < 1) {
				continue;
			}
			aliasValues.put(keys[i], vs[i]);
		}
	}

	@Override
	public boolean isAsciiFormat() {
		return false;
	}

	@Override
	public Format getParent() {
		return this.parent;
	}

	@Override
	public void setParent(Format parent) {
		this.parent = parent;
	}

	/**
	 * Makes a detached copy tied to the same message; a named copy gets attach appended to its
	 * current suffix, with an underscore when the message uses long indexes. For example, suffix
	 * "1" and attach 2 give "12", or "1_2" in long mode.
	 */
	protected Format cloneIndexed(int attach) {
		try {
			Format clone = (Format) clone();
			if (!clone.getName().trim().equals("")) {
				clone.setName(getName());
				String str = this.getMessage().isLongIdx() ? "_" + attach : String.valueOf(attach);
				clone.setAttachIndex(this.getAttachIndex() + str);
			}
			clone.setMessage(this.getMessage());
			return detach(clone);

		} catch (Exception e) {
			this.setComment(e.getMessage());
			return null;
		}
	}

	@Override
	public String getFullName() {
		return this.getName() + this.getAttachIndex();
	}

	/**
	 * A differing type code fails and marks both this format and its message. With strictValue
	 * set, the trimmed raw values must match as well. Each failure leaves its reason in this
	 * format's comment.
	 */
	@Override
	public boolean isWellKnown(Format checkIt) {

		if (this.getType() != checkIt.getType()) {
			this.setComment(XXXXX_DIFF_FORMAT);
			if (null != this.getMessage()) {
				this.getMessage().setComment(XXXXX_DIFF_FORMAT);
			}
			return false;
		}

		if (this.isStrictValue()) {

			if (!this.getOriginValue().trim().equals(checkIt.getOriginValue().trim())) {
				this.setComment(XXXXX_STRICT_VALUE_MISMATCH);
				return false;
			}
		}

		return true;
	}

	@Override
	public void removeChildren() {
		getChildren().clear();
	}

	protected final void close(Closeable closeable) {
		StreamUtils.quietClose(closeable);
	}

	/**
	 * The header and length bytes are written first, so an empty value emits only those. Otherwise
	 * each token is encoded and the payload is set to length times multiple bytes: longer output
	 * is cut and shorter output is padded with zero bytes. For a one-byte type with length 3, "7
	 * 8" gains one zero byte and "7 8 9 10" keeps three bytes.
	 */
	@Override
	public void encode(MemoryBuffer mb_all) {
		mb_all.append(new byte[] { this.getEncodeAddedLengthType() });
		mb_all.append(this.getEncodeFormatLength());

		String[] splits = this.getTrimValue().split(SPACE);
		if (splits.length == 1 && splits[0].length() == 0) {
			return;
		}

		MemoryBuffer mb = new MemoryBuffer(splits.length * multiple());

		for (String iter : splits) {
			mb.append(this.encodeOneValue(iter));
		}

		if (mb.length() == (this.getLength() * multiple())) {
			mb_all.append(mb.toBytes());
		} else if (mb.length() > (this.getLength() * multiple())) {
			mb_all.append(mb.toBytes(), 0, (this.getLength() * multiple()));
		} else {
			mb_all.append(mb.toBytes());
			mb_all.append(new byte[this.getLength() * multiple() - mb.length()]);
		}
	}

	protected abstract byte[] encodeOneValue(String v);

	/**
	 * Keeps the last one, two or three bytes of int2Byte's four, matching the count that the
	 * header byte announces.
	 */
	protected byte[] getEncodeFormatLength() {
		byte[] b4 = ObjectConverter.int2Byte(this.getLength() * multiple());
		byte[] bs = new byte[this.getEncodingLength123()];
		System.arraycopy(b4, (b4.length - bs.length), bs, 0, bs.length);
		return bs;
	}

	protected byte getEncodeAddedLengthType() {
		return (byte) (this.getType() + this.getEncodingLength123());
	}

	/**
	 * Length 300 needs two length bytes.
	 */
	private int getEncodingLength123() {
		int length = this.getLength() * multiple();
		if (length <= 255) {
			return 0x01;
		} else if (length <= 65025) {
			return 0x02;
		} else {
			return 0x03;
		}
	}

	/**
	 * Base formats hold no raw byte array, and setArrays ignores its argument.
	 */
	@Override
	public byte[] getArrays() {
		return new byte[0];
	}

	@Override
	public void setArrays(byte[] arrays) {
	}
}
