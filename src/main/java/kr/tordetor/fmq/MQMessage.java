/*
 * Holds a message as a 392-byte header plus a body, and named fields for callers. Byte 0 holds the
 * kind, byte 1 the receive mode, byte 3 a compress flag; bytes 8, 136 and 264 start space-padded
 * 128-byte slots for the from, to and request names. Before writing, MQClient calls headerEncoding
 * and then jsonToBodyArray. After reading it calls setHeader, headerDecoding, setBody and
 * jsonFromBodyArray, which turn a UTF-8 JSON body, gzipped when the flag is set, back into fields.
 */
package kr.tordetor.fmq;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kr.tordetor.Ftil;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.JsonUtils;
import kr.tordetor.utils.ZipUtils;

public class MQMessage implements Cloneable {
	/**
	 * 8 leading bytes plus three 128-byte name slots: 8 + 3*128 = 392.
	 */
	final static int HEADER_SIZE = 392;
	private String fromName = "";
	private String toName = "";
	private String reqName = "";
	private boolean timeout;
	private byte[] header = new byte[HEADER_SIZE];
	private byte[] body = new byte[0];
	private Map<String, Object> fields = new HashMap<>(32);
	final static byte SPACE = 0x20;
	public boolean hasField(String fieldName) { return getFields().containsKey(fieldName); }
	
	/** answer if request time overed */
	public boolean isTimeout() { return timeout; }

	/** <b>MQClient Only</b> */
	void setTimeout(boolean timeout) { this.timeout = timeout; }

	public void addField(String fieldName, Object v) {
		// Null values are refused, and an existing name is replaced.
		Assert.notNull(v, "addField value not null");
		getFields().put(fieldName, v);
	}

	public void addField(Object v) { addField("DATA", v); }
	
	/** get all field */
	public Map<String, Object> getFields() { return fields; }

	/** get Object fieldName, <b>NOT NULL</b> */
	public Object getField(String fieldName) {
		// A missing field fails the assertion rather than returning null.
		Assert.isTrue( getFields().containsKey(fieldName), Ftil.fff("%s field not exist", fieldName));
		return getFields().get(fieldName);
	}

	/** get string fieldName, <b>NOT NULL</b> */
	public String getFieldV(String fieldName) {
		return getField(fieldName).toString();
	}

	public int getFieldIntV(String fieldName) { return Ftil.toInt( getField(fieldName).toString() ); }

	// fields to JSON (ZIP Option) and refresh body byte[]
	void jsonToBodyArray(int autoCompressMinSize) {
		// Rebuilds the body from the current fields on each call.
		setBody( Utils.encode( JsonUtils.toJsonString(getFields()), "utf-8")  );
		// zip
		if (isCompress() || getBody().length >= autoCompressMinSize) {
			// Compresses when the flag was already set or the body reaches the threshold. Example:
			// with 2000, a 2500-byte body is gzipped and a 1500-byte one is not, unless the flag
			// was set.
			setCompress(true);
			setBody( ZipUtils.gzip(getBody()) );
		}
	}

	// body byte[] to fields(map) with JSON Parse
	void jsonFromBodyArray() {
		if (isCompress()) setBody( ZipUtils.ungzip(getBody()) );
		String js = Utils.decode(getBody(), "utf-8");
		// Replaces the whole fields map with the parsed one.
		fields = JsonUtils.fromJsonString(js);
	}

	/**
	 * Excludes the 4-byte length prefix that MQClient writes before the header.
	 */
	int getLength() { return HEADER_SIZE + getBody().length; }
	byte[] getBody() { return body; }
	void setBody(byte[]bbs) { body = bbs;	}

	/** get message sender name */
	public String getFromName() { return fromName; }
	/** set message sender name */
	public void setFromName(String fromName) {
		Assert.notNull(fromName, "MQMessage's FromName is null");
		String name = fromName.trim();
		// The character limit alone is not enough: 64 characters of 3-byte UTF-8 make 192 bytes,
		// which headerEncoding rejects.
		Assert.isTrue(name.length() < 65, "FromName Length<65 '%s'", name);	// header field holds 128 bytes
		this.fromName = name;
	}
	/** get message receiver name */
	public String getToName() { return toName; }
	/** set message receiver name */
	public void setToName(String toName) {
		Assert.notNull(toName, "MQMessage's ToName is null");
		String name = toName.trim();
		Assert.isTrue(name.length() < 65, "ToName Length<65 '%s'", name);	// header field holds 128 bytes
		this.toName = name;
	}

	/** get request name */
	public String getReqName() { return reqName; }
	/**
	 * Trimming also strips the space padding left by headerDecoding.
	 */
	void setReqName(String reqName) { this.reqName = reqName.trim(); }

	byte[] getHeader() { return header; }
	void setHeader(byte[]hbs) { header = hbs; }

	/** is a  request message */
	public boolean isRequest() { return getKind() == MsgKind.REQUEST;	}
	@Override public String toString() { return Ftil.fff("[%d] %s>%s '%s' %s", getLength(), getFromName(), getToName(), getReqName(), (isRequest() ? " R" : "")); }

	/** from>to {fields} */
	public String getContentString() {
		return Ftil.fff("[%s->%s] (%s)", getFromName(), getToName(), getFields());
	}

	/**
	 * Public so a caller can force gzip for a small body.
	 */
	public void setCompress(boolean compress) { Ftil.bitMaskSet(header, 3,0, compress); }
	boolean isCompress() { return Ftil.bitMaskIsSet(header[3],0); }

	void headerEncoding() {
		// Only bytes 8 to 391 are reset, so kind, mode and flag bytes survive, and shorter names
		// end in spaces.
		Arrays.fill(header, 8, HEADER_SIZE,  SPACE);
		byte[] frombs = Utils.encode(getFromName(), "utf-8");
		byte[] tobs = Utils.encode(getToName(), "utf-8");
		byte[] reqbs = Utils.encode(getReqName(), "utf-8");
		Assert.isTrue(frombs.length < 129, "FromName unicode length error %d '%s'", frombs.length, getFromName());
		Assert.isTrue(tobs.length < 129, "ToName unicode length error %d '%s'", tobs.length, getToName());
		Assert.isTrue(reqbs.length < 129, "ReqName unicode length error %d  '%s'", reqbs.length, getReqName());
		System.arraycopy(frombs, 0, header, 8, frombs.length);
		System.arraycopy(tobs, 0, header, 136, tobs.length);
		System.arraycopy(reqbs, 0, header, 264, reqbs.length);
	}

	void headerDecoding() {
		byte[] frombs = new byte[128];
		byte[] tobs = new byte[128];
		byte[] reqbs = new byte[128];
		Arrays.fill(frombs, SPACE);
		Arrays.fill(tobs, SPACE);
		Arrays.fill(reqbs, SPACE);
		System.arraycopy(header, 8, frombs, 0, 128);
		System.arraycopy(header, 136, tobs, 0, 128);
		System.arraycopy(header, 264, reqbs, 0, 128);
		// The setters trim the padding and apply their 64-character assertions to received names
		// too.
		setFromName( Utils.decode(frombs, "utf-8"));
		setToName( Utils.decode(tobs, "utf-8"));
		setReqName( Utils.decode(reqbs, "utf-8"));
	}

	@Override public Object clone() {
		try {
			// shallow copy
			MQMessage clone = (MQMessage) super.clone();
			// deep copy
			clone.header = Utils.arraycopy(header);
			clone.setBody( Utils.arraycopy(getBody()) );
			// Header, body and the map are copied, but the field values are shared with the
			// original.
			clone.fields = getFields().entrySet().stream().collect( Collectors.toMap( x -> x.getKey(), x -> x.getValue() ) );
			return clone;
		}
		catch (CloneNotSupportedException e) {
			Assert.fail(e);
		}
		return null;
	}

	/**
	 * A byte with no matching kind maps to MsgKind.UNKNOWN.
	 */
	MsgKind getKind() { return MsgKind.fromByte(getHeader()[0]); }
	void chgKind(MsgKind sys) { getHeader()[0] = sys.toByte(); }
	void setRcvMode(MQConfig.RcvMode rcvMode) { getHeader()[1] = rcvMode.toByte(); }
}
