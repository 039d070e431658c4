package kr.tordetor.hsms;

/**
 * Link settings of one HsmsManager. T3, T5 and linktest are in seconds, sckTimeout in
 * milliseconds.
 */
public class HsmsConfig {
	private String ID = "HSMS";
	private int deviceID = 0;
	private String ipAddress = "127.0.0.1";
	private int port = 5000;
	/** reply timeout */
	private int T3 = 45;
	/** connect separation */
	private int T5 = 10;
	/** idle seconds before a linktest is sent */
	private int linktest = 60;
	/** read timeout of the socket, longer than the linktest interval */
	private int sckTimeout = 120_000;

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public int getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getT3() {
		return T3;
	}

	public void setT3(int T3) {
		this.T3 = T3;
	}

	public int getT5() {
		return T5;
	}

	public void setT5(int T5) {
		this.T5 = T5;
	}

	public int getLinktest() {
		return linktest;
	}

	public void setLinktest(int linktest) {
		this.linktest = linktest;
	}

	public int getSckTimeout() {
		return sckTimeout;
	}

	public void setSckTimeout(int sckTimeout) {
		this.sckTimeout = sckTimeout;
	}

	@Override
	public String toString() {
		return String.format("%s D%d %s/%d T3:%d T5:%d LT:%d", ID, deviceID, ipAddress, port, T3, T5, linktest);
	}
}
