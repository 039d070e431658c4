package kr.tordetor.socket;

import java.net.Socket;

public class TcpUtils {

	private TcpUtils() {
	}

	public static void quietClose(Socket socket) {
		try {
			if (null != socket)
				socket.close();
		} catch (Exception ignored) {
		}
	}

	public static void quietSetTimeout(Socket socket, int millis) {
		try {
			if (null != socket)
				socket.setSoTimeout(millis);
		} catch (Exception ignored) {
		}
	}
}
