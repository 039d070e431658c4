/*
 * Models one SECS/HSMS message as a 10-byte header and an encoded body, with a tree of child
 * formats as the top of the item tree. Accessors read and write header fields in place: device id
 * in bytes 0-1, stream with the W bit in byte 2, function or reason code in byte 3, stype in byte
 * 5 and system bytes in bytes 6-9. The tree is built from an XML library element or by add, which
 * records each named child by full name for getByName. encode turns the children into body bytes
 * and decoding parses the body back into them. The make and allocate methods join or split header
 * and body for HSMS and SECS framing, and the log methods render the message as text.
 */
package kr.tordetor.hsms.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.tordetor.utils.Assert;
import kr.tordetor.utils.ConstUtils;
import kr.tordetor.utils.MemoryBuffer;
import kr.tordetor.utils.StringUtils;

import org.jdom.Document;
import org.jdom.Element;

public class SFMessage extends AbstractFormat {	
	private static String STREAM = "stream";
	private static String FUNCTION = "function";
	private static String WBIT = "wbit";
	private static String AUTOREPLY = "autoreply";
	private static String MSG_KIND = "msgkind";
	
	public static final int TYPE = 0xff;
	
	private String id;
	private String name;
	private boolean receive;
	
	private Object correlation;	

	private byte[] header = new byte[10];
	private byte[] body = new byte[0];
	private boolean autoreply = false;
	private int unkCode;
	private int msgKind;
	private int reqTimeout;
	private byte[] checkSum = new byte[2];
	private List<Format> children = new ArrayList<Format>();
	
	private static final String SEND = "SEND ";
	private static final String RECD = "RECD ";

	private boolean hsms = true; 

	/**
	 * Maps each named child's full name to its format; it is filled by addName and rebuilt empty
	 * in clone.
	 */
	private Map<String, Format> names = new ConcurrentHashMap<String, Format>();
	private AliasMessageName aliasMessageName = new AliasMessageName();
	private transient List<SFMessage> compList = null;

	public Format idx(int... idx) {
		return super.getByIndex(idx);
	}
	
	public void setCompList(List<SFMessage> compList) {
		this.compList = compList;
	}
	
	public List<SFMessage> getCompList() {
		return compList;
	}

	public Collection<String> getNames() {
		return names.keySet();
	}

	public String getSxFx() {
		return "S" + getStream() + "F" + getFunction();
	}
	
	/**
	 * Children with a blank name are not indexed, so getByName cannot find them.
	 */
	public void addName(Format require) {
		
		if (require.getName().trim().equals("")) return;
		
		names.put(require.getFullName(), require);		
	}
	
	@Override
	public void duplicateChildren(int count) {
		Assert.fail("ListFormat only supported method");
	}

	public boolean hasFormatName(String name) {
		return names.containsKey(name);
	}

	public Format getByName(String name) {
		Assert.isTrue(names.containsKey(name), "Can't Found Name : " + name);
		return names.get(name);
	}

	public Format f(String name) {
		return getByName(name);
	}

	public Format f(int... name) {
		return idx(name);
	}

	/**
	 * Copies the child names onto require's tree, shares this message's alias object with it, and
	 * applies linked naming when this message has an explicit name.
	 */
	public Format copyNames(Format require) {
		require.setName(getName());

		new FormatVisitor().copyNames(children, require.getChildren());
		((SFMessage) require).aliasMessageName = aliasMessageName;
		nameByLinkedFormat((SFMessage)require);
		return require;
	}
	
	public boolean isAbortMessage() {
		return (0 == getFunction()); // 0 abort
	}

	public boolean isHsmsLinktestMessage() {
		return (5 == getStype() || 6 == getStype());
	}

	public boolean isHsmsLinkReqMessage() {
		return (5 == getStype());
	}		

	public boolean isHsmsLinkRspMessage() {
		return (6 == getStype());
	}		
	
	public boolean isListFormat() {
		return true;
	}

	/**
	 * The clone gets its own header copy and an empty name map; children are cloned while pointing
	 * at the clone, so add re-registers their names there, and they are then pointed back at this
	 * message.
	 */
	@Override
	public Object clone() {
		SFMessage clone = (SFMessage) super.clone();

		clone.setHeader(copyHeader());		
		clone.setChildren(new ArrayList<Format>());
		clone.names = new ConcurrentHashMap<String, Format>();
		
		for (Format child : getChildren()) {
			child.setMessage(clone);
			clone.add((Format) child.clone());
			child.setMessage(this);
		}
		
		return clone;
	}

	public SFMessage getMessage() {
		return this;
	}

	/**
	 * Header hex goes on the first line, then the body at 20 bytes per line, each line after a
	 * break starting with indent.
	 */
	public String logFormatHex(String indent) {
		StringBuffer sb = new StringBuffer(getBody().length * 3);
		for (byte b : getHeader()) {
			sb.append(StringUtils.toHex2String(b));
		}
		sb.append(ConstUtils.NEWLINE + indent);
		
		int i = 1;
		for (byte b : getBody()) {
			sb.append(StringUtils.toHex2String(b));	
			if (i % 20 == 0)
				sb.append(ConstUtils.NEWLINE + indent);
			i++;
		}
		return sb.toString();
	}

	public String getLogType() {
		return getName();
	}

	/**
	 * Always at least 10, the header size, plus the body bytes.
	 */
	public int getLength() {
		return header.length + body.length;
	}

	String toStringBody() {
		new FormatVisitor().setIndex(getChildren());
		return logFormatBody(2048, getChildren());
	}
	
	/**
	 * Removes the NEWLINE that ends the last child's output, so the text has no trailing line
	 * break.
	 */
	private String logFormatBody(int length, List<Format> formats) {
		StringBuffer sb = new StringBuffer(length * 10);

		for (Format format : formats)
			sb.append(format.logFormat());
		
		if (formats.size() > 0)
			sb.delete(sb.length() - ConstUtils.NEWLINE.length(), sb.length());
		
		return sb.toString();
	}

	/**
	 * Four big-endian bytes of header plus body length; an empty body gives 00 00 00 0A.
	 */
	public byte[] getLengthBytes() {
		return ObjectConverter.uint4ToByte(String.valueOf(getLength()));
	}

	public byte[] copyHeader() {
		byte[] bs = new byte[10];
		System.arraycopy(this.header, 0, bs, 0, 10);
		return bs;
	}

	public void setDeviceId(int deviceId) {
		byte[] bs = ObjectConverter.short2Byte((short) deviceId);
		System.arraycopy(bs, 0, header, 0, 2);
	}

	/**
	 * Clears the high nibble of the first byte before conversion, so 0x80 0x01 is read as 0x00
	 * 0x01.
	 */
	public int getDeviceId() {
		byte[] devid = new byte[2];
		System.arraycopy(header, 0, devid, 0, 2);
		
		devid[0] &= 0x0F;
		return Integer.parseInt(BytesConverter.byte2Int2(devid));
	}

	// SEMI strem setting is 0~127 
	public void setStream(int stream) {
		if (isWbit()) stream += 128;
		header[2] = (byte) stream;
	}

	/**
	 * Only the top bit of byte 2 changes, so the stream number is kept.
	 */
	public void setWbit(boolean wbit) {
		if (wbit)
			header[2] = (byte)((header[2] & 0x7f) + 128);
		else
			header[2] = (byte) (header[2] & 0x7f);
	}

	/**
	 * Removes the W bit, so a stored 134 reads back as 6.
	 */
	public int getStream() {
		int stream = header[2] & 0xff;
		return isWbit() ? stream - 128 : stream;
	}

	public void setFunction(int function) {
		header[3] = (byte) function;
	}

	public int getFunction() {
		return header[3] & 0xff;
	}
	
	/**
	 * A primary message gets the reply name with the function plus one, so S1F1 gives S1F2; a
	 * secondary message returns its own name.
	 */
	public String getSxfyRsp() {
		return (isSecondary()? getSxFx() 
				: String.format("S%dF%d", getStream(), getFunction()+1));
	}

	public void setSystembyte(long systembyte) {
		byte[] bs = ObjectConverter.uint4ToByte(String.valueOf(systembyte));
		System.arraycopy(bs, 0, header, 6, 4);
	}

	/**
	 * Header bytes 6-9 are placed in the low half of an eight-byte array before conversion.
	 */
	public long getSystembyte() {
		byte[] bs = new byte[8];
		System.arraycopy(header, 6, bs, 4, 4);
		return BytesConverter.byte2Long(bs);
	}

	/**
	 * Besides setting the stype in byte 5, this also overwrites the device-id bytes 0-1 with 0xff.
	 */
	public void setStype(int stype) {
		header[0] = (byte) 0xff;
		header[1] = (byte) 0xff;
		header[5] = (byte) stype;
	}

	public int getStype() {
		return header[5] & 0xff;
	}
	
	/**
	 * Shares byte 3 with the function, so setting one overwrites the other.
	 */
	public void setReasonCode(int reasonCode) {
		header[3] = (byte) reasonCode;
	}

	public int getReasonCode() {
		return header[3] & 0xff;
	}
	
	/**
	 * Even functions count as secondary, including function 0, which isAbortMessage treats as
	 * abort.
	 */
	public boolean isSecondary() {
		return (getFunction() % 2 == 0); 
	}
	
	public boolean isControlMessage() {
		return (0 != getStype());
	}

	public boolean isHsmsSelectReqMessage() {
		return (1 == getStype());
	}

	public boolean isHsmsSelectRspMessage() {
		return (2 == getStype());
	}

	public boolean isSeparateReqMessage() {
		return (9 == getStype());
	}

	public boolean isWbit() {
		return ((header[2] & 0xff) >= 128);
	}

	public String getWbitString() {
		return (isWbit() ? " W" : "");
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	/**
	 * Byte 5 is matched as a signed byte, and any stype not listed falls to the unknown text.
	 */
	private String getControlMessageType() {
		switch (header[5]) {
		case 0x09:
			return "(Separate.req)";
		case 0x07:
			return "(Reject.req)";
		case 0x05:
			return "(Linktest.req)";
		case 0x06:
			return "(Linktest.rsp)";
		case 0x01:
			return "(Select.req)";
		case 0x02:
			return "(Select.rsp)";
		}

		return "(Unknown control message)";
	}

	/**
	 * Non-HSMS messages always log as a tree, while HSMS control messages (nonzero stype) log as
	 * raw header hex.
	 */
	public String logFormat() { 
		if (!isHsms()) {
			return getLogTree();
		}
		
		return isControlMessage() ? getLogBytes() : getLogTree();
	}

	/**
	 * Reserves three characters per message byte, falling back to 2048 when that exceeds 0x100000.
	 */
	private String getLogTree() {
		int length = getLength() * 3;
		if (length > 0x100000) 	length = 2048;
		
		StringBuffer sb = new StringBuffer(length);
		sb.append(toStringHeader(isReceive() ? RECD : SEND));
		if (getChildren().size() > 0) {
			sb.append(ConstUtils.NEWLINE);
			sb.append(toStringBody());
		}
		return sb.toString();
	}

	public String logHeader() {
		return toStringHeader(isReceive() ? RECD : SEND);
	}
	
	private String toStringHeader(String direction) {
		return String.format("%sD%d %s:S%dF%d%s [%s] %s %s", 
				direction, 
				getDeviceId(), 
				getName(),
				getStream(), 
				getFunction(),
				getWbitString(),
				getSystembyte(),
				(null == getId()) ? "" : "("+getId()+")",
				getComment());
	}
	
	private String getLogBytes() {
		StringBuffer sb = new StringBuffer(getLength() * 3);
		sb.append(isReceive() ? RECD : SEND);
		
		for (byte b : header) {
			sb.append(StringUtils.toHex2String(b));
		}
		sb.append(getControlMessageType());
		return sb.toString();
	}
	
	public boolean isReceive() {
		return receive;
	}

	public void setReceive(boolean receive) {
		this.receive = receive;
	}

	/**
	 * An unnamed or blank-named message is labelled by its stream and function, for example S6F11.
	 */
	public String getName() {
		return (name == null || name.trim().equals("") ? getSxFx() : name);
	}

	void nameByLinkedFormat(SFMessage recd) {
		if (name == null || name.trim().equals(""))
			return;
		
		aliasMessageName.nameByLinkedFormat(recd);
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Format> getChildren() {
		return children;
	}
		
	public void setChildren(List<Format> children) {
		this.children = children;
	}
	
	/**
	 * Sets the message and parent before the child joins the list, and registers its name; unlike
	 * ListFormat.add, there is no length limit.
	 */
	@Override
	public Format add(Format format) {
		format.setMessage(this);
		addName(format);
		
		getChildren().add(format);
		format.setParent(this);
		
		return format;
	}

	public SFMessage fromLibrary(Document doc) {
		return (SFMessage) fromLibrary(doc.getRootElement());
	}
	
	/**
	 * Stream is set before the W bit, so setWbit does not add 128 a second time; the msgkind
	 * attribute is optional, and each child element is bound to this message before it parses
	 * itself.
	 */
	public Format fromLibrary(Element element) {
		setName(element.getName());
		setFunction(Integer.parseInt(element.getAttributeValue(FUNCTION)));
		setStream(Integer.parseInt(element.getAttributeValue(STREAM)));
		setWbit(Boolean.parseBoolean(element.getAttributeValue(WBIT)));
		setAutoreply(Boolean.parseBoolean(element.getAttributeValue(AUTOREPLY)));
		
		if (null != element.getAttributeValue(MSG_KIND))
			setMsgKind(Integer.parseInt(element.getAttributeValue(MSG_KIND)));
		
		aliasMessageName.setLinkedFormatName(element);
		
		List<Element> children = element.getChildren();
		for (Element e : children) {
			Format format = Formatter.newInstance(e.getName());
			format.setMessage(this);
			
			format.fromLibrary(e);
			add(format);
		}
		return this;
	}

	public int getType() {
		return 0;
	}
	
	public void decoding() {
		new FormatVisitor().decoding(getBody(), this);
	}

	public void encode() {
		setBody(new FormatVisitor().encodeBody(getChildren()));
	}

	public boolean isAutoreply() {
		return autoreply;
	}

	public void setAutoreply(boolean autoreply) {
		this.autoreply = autoreply;
	}

	public boolean isLongIdx() {
		return true;
	}	

	public void setMsgKind(int msgKind) {
		this.msgKind = msgKind;
	}
	
	public int getMsgKind() {
		return msgKind;
	}

	public int valueCopy(byte[] bs, int pos) {
		return 0;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public Object getCorrelation() {
		return correlation;
	}
	
	/**
	 * Throws NullPointerException when no correlation is set, and ClassCastException if it holds
	 * some other type.
	 */
	public String getCorrelationForString() {
		if (hasCorrelation())
			return (String) getCorrelation();
		
		throw new NullPointerException("Correlation is null");
	}
	
	public Document getCorrelationForDocument() {
		if (hasCorrelation())
			return (Document) getCorrelation();
		
		throw new NullPointerException("Correlation is null");
	}
	
	public boolean hasCorrelation() {
		return (null != getCorrelation());
	}
	
	public void setCorrelation(Object correlation) {
		this.correlation = correlation;
	}

	/**
	 * Sums the unsigned header and body bytes in a short, wrapping mod 65536; a zero header and
	 * body {0xff, 0x01} give 256, or 01 00.
	 */
	public byte[] getCheckSum() {
		short chksum = 0;
		for (int i = 0; i < 10; i++)
			chksum += (getHeader()[i] & 0xff);
		
		for (int i = 0; i < getBody().length; i++)			
			chksum += (getBody()[i] & 0xff);
		
		return ObjectConverter.short2Byte(chksum);
	}

	public void setChecksum(byte[] bs) {
		this.checkSum = bs;
	}

	/**
	 * Compares against the bytes given to setChecksum, which default to two zeros.
	 */
	public boolean isRightChecksum() {
		byte[] calc = getCheckSum();
		return (calc[0] == checkSum[0] && calc[1] == checkSum[1]);
	}

	/**
	 * Splits total into header bytes 0-9, copied into the existing header array, and the remaining
	 * body bytes; total must hold at least 10 bytes, and m is returned unchanged.
	 */
	public SFMessage allocateSecs(SFMessage m, byte[] total) {
		body = new byte[total.length-10];
		System.arraycopy(total, 0, header, 0, 10);
		System.arraycopy(total, 10, body, 0, body.length);
		
		return m;
	}

	public SFMessage allocateHsms(SFMessage m, byte[] total) {
		body = new byte[total.length-10];
		System.arraycopy(total, 0, header, 0, 10);
		System.arraycopy(total, 10, body, 0, body.length);
		
		return m;
	}
	
	/**
	 * Frames the message as a four-byte length prefix followed by the header and body.
	 */
	public byte[] makeHsmsBytesAll() {
		MemoryBuffer mb = new MemoryBuffer(getLength() + 4);
		mb.appendBeInt(getLength());
		mb.append(getHeader());
		mb.append(getBody());
		return mb.toBytes();
	}
	
	/**
	 * Lays out one length byte, the header, the body and a two-byte checksum; the length byte
	 * keeps only the low 8 bits of getLength.
	 */
	public byte[] makeSecsBytesAll() {
		byte[] bs = new byte[getLength() + 3];
		bs[0] = (byte) getLength();
		System.arraycopy(getHeader(), 0, bs, 1, 10);
		System.arraycopy(getBody(), 0, bs, 11, getBody().length);
		System.arraycopy(getCheckSum(), 0, bs, getBody().length + 11, 2);
		
		return bs;
	}

	public boolean isHsms() {
		return hsms;
	}

	public void setHsms(boolean hsms) {
		this.hsms = hsms;
	}

	/**
	 * Only the top-level child counts are checked here, before the recursive comparison.
	 */
	public boolean isWellKnown(SFMessage checkIt) {
		if (getChildren().size() != checkIt.getChildren().size()) {
			setComment("xxxxx List Count Not Equal");
			return false;
		}
		return new FormatVisitor().isWellKnown(this, checkIt);
	}

	protected byte[] encodeOneValue(String iter) {
		Assert.fail("not supported method");
		return null;
	}

	public int getReqTimeout() {
		return reqTimeout;
	}

	public void setReqTimeout(int reqTimeout) {
		this.reqTimeout = reqTimeout;
	}

	public void setUnkCode(int unkCode) {
		this.unkCode = unkCode;
	}

	public int getUnkCode() {
		return unkCode;
	}
}
