/*
 * Socket helpers that close a socket or set its read timeout, with no exception or null socket
 * reaching the caller.
 */
package kr.tordetor.socket;

import java.net.Socket;

import kr.tordetor.utils.StreamUtils;

public class TcpUtils {

	private TcpUtils() {
	}

	public static void quietClose(Socket socket) {
		StreamUtils.quietClose(socket);
	}

	public static void quietSetTimeout(Socket socket, int millis) {
		try {
			if (null != socket)
				socket.setSoTimeout(millis);
		} catch (Exception ignored) {
		}
	}
}
