package kr.tordetor.socket;

/**
 * Receives TcpConnector's connect and listen progress lines.
 */
public interface TcpLogListener {
	void onLog(String log);
}
