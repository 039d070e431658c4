/*
 * Holds the settings MQClient reads: a semicolon-separated server address list rotated on each
 * connect attempt, the port, receive mode, heartbeat, names and the compression threshold.
 * getNextIp records the address it picks for toString, and resetNextIp restarts the rotation at
 * the first address.
 */
package kr.tordetor.fmq;

import kr.tordetor.Ftil;
import kr.tordetor.utils.Assert;

public class MQConfig {
	private static final String LOCAL_HOST = "127.0.0.1";
	private String ipAddress = LOCAL_HOST;
	private int port = 7542;
	private RcvMode rcvMode = RcvMode.Default;
	/**
	 * Seconds; setHeartbeat accepts only 2 to 50, and getHbMillis converts to milliseconds.
	 */
	private int heartbeat = 30;	// sec
	private String myName = "";
	private String toName = "";
	/**
	 * JSON bodies of this many bytes or more are gzipped before sending.
	 */
	private int autoCompressMinSize = 2000;
	/** 수신 방식 */
	public enum RcvMode {
		/**
		 * The mode byte is written into header byte 1 of the LEARNING message.
		 */
		Default((byte)0),
		/** queue is round-robin only one */
		Queue((byte)0x10),
		/** balance by client count(only interface) */
		Balance((byte)0x20),
		/** all receive */
		Monitor((byte)0x30);
		private byte mode = 0;
		RcvMode(byte mode) { this.mode = mode; }
		public byte toByte() { return mode; }
		public static RcvMode fromByte(byte b) {
			switch (b) {
				case 0: return Default;
				case 0x10: return Queue;
				case 0x20: return Balance;
				case 0x30: return Monitor;
			}
			// Any byte other than the four mode codes gives null.
			return null;
		}
	}
	
	/**
	 * Example with "A;B": successive calls return A, B, A, with the index held in nextIp. Entries
	 * are not trimmed.
	 */
	private int nextIp; String getNextIp() {
		String[] ss = getIpAddress().split(";");
		int mod = nextIp++ % ss.length;
		return contdSvrIp = ss[mod];
	}
	private String contdSvrIp = ""; public String getContdIp() { return contdSvrIp; }
	void resetNextIp() { nextIp = 0; }

	public String getIpAddress() {	return ipAddress; }
	public void setIpAddress(String address) {
		String s = address.trim();
		// "localhost" is replaced only when it is the whole string, not inside a list.
		if (s.equalsIgnoreCase("localhost"))
			s = LOCAL_HOST;
		ipAddress = s;
	}

	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }

	public RcvMode getRcvMode() { return rcvMode; }
	public void setRcvMode(RcvMode rcvMode) { this.rcvMode = rcvMode; }

	public String getMyName() { return myName; }
	public void setMyName(String myName) {
		Assert.notNull(myName, "MQConfig's myName is null");
		String name = myName.trim();
		// The 64-character limit matches the one MQMessage applies to its names.
		Assert.isTrue(name.length() < 65, "MyName Length < 65");
		this.myName = name;
	}
	
	public String getToName() { return toName; }
	public void setToName(String toName) {
		Assert.notNull(toName, "MQConfig's ToName is null");
		String name = toName.trim();
		Assert.isTrue(name.length() < 65, "ToName Length < 65");
		this.toName = name;
	}

	public void setHeartbeat(int heartbeat) {
		// Out-of-range values are ignored silently, keeping the previous heartbeat.
		if (heartbeat > 1 && heartbeat < 51)
			this.heartbeat = heartbeat;
	}

	int getHbMillis() { return heartbeat*1000; }

	public void setAutoCompressMinSize(int autoCompressMinSize) { this.autoCompressMinSize = autoCompressMinSize; }
	public int getAutoCompressMinSize() { return autoCompressMinSize; }

	@Override public String toString() {
		return Ftil.fff("%s->%s [%s/%s] (%s)", getMyName(), getToName(), getIpAddress(), getPort(), getContdIp());
	}
}
