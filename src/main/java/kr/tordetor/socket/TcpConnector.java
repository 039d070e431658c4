/*
 * Holds one blocking TCP connection, as a client or as a single-accept server, and reads and
 * writes big-endian data through streams built in defSckOpt. tryConnect() uses a 10 second timeout
 * by delegating to tryConnect(int). The listener overloads report progress as text to a
 * TcpLogListener instead of the logger. Each read or write checks isConnected first and throws
 * IOException when disconnected, while each open call requires no open connection and a non-zero
 * port.
 */
package kr.tordetor.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import kr.tordetor.Ftil;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.MemoryBuffer;

public class TcpConnector {
	private static Logger logger = Logger.getLogger();
	private static final int CONNECTING_TIME = 10000;
	private DataInputStream dis;
	private DataOutputStream dos;
	private String ipAddress = "127.0.0.1";
	private int port = 0;
	Socket socket;

	public String getSckRemote() {
		return null == getSocket() ? "" : getSocket().getRemoteSocketAddress().toString();
	}

	public String getSckLocal() {
		return null == getSocket() ? "" : getSocket().getLocalSocketAddress().toString();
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

	private SocketAddress ipClient() {
		return new InetSocketAddress(getIpAddress(), getPort());
	}

	public boolean isConnected() {
		if (null == getSocket()) {
			return false;
		}
		// Closed or half-shut sockets count as disconnected, since Socket.isConnected stays true
		// after close.
		return getSocket().isConnected() && !getSocket().isClosed() && !getSocket().isInputShutdown()
				&& !getSocket().isOutputShutdown();
	}

	/**
	 * 내부 정보로 소켓 연결을 시도한다
	 */
	public Socket tryConnect() {
		// Delegates with the 10 second CONNECTING_TIME.
		return tryConnect(CONNECTING_TIME);
	}

	/**
	 * 내부 정보로 소켓 연결을 시도한다
	 * 
	 * @param ms timeout
	 */
	public Socket tryConnect(int ms) {
		assertNotContd();
		try {
			Socket sck = new Socket();
			logger.i("TCP %s CONNECTING", ipClient());
			sck.connect(ipClient(), ms);
			defSckOpt(sck);
			logger.i("TCP %s CONNECTED", getSckLocal());
			// Returns the new socket, which defSckOpt has also stored in the socket field.
			return sck;
		} catch (IOException e) {
			logger.i("TCP %s CONNECT ERROR %s", ipClient(), e.getMessage());
			LockUtils.quietWait(1000);
		} catch (Exception e) {
			logger.e(e);
		}
		// Reached only on failure: returns the previously stored socket, or null.
		return getSocket();
	}

	ServerSocket ss = null;

	public Socket tryListen(TcpLogListener listener) {
		assertNotContd();
		try {
			ss = new ServerSocket(getPort());
			listener.onLog(Ftil.fff("TCP LISTENING %d", getPort()));
			// Blocks for a single client; the finally block closes ss afterwards.
			Socket sck = ss.accept();
			defSckOpt(sck);
			listener.onLog(Ftil.fff("TCP CONNECTED %s<%s", getSckLocal(), getSckRemote()));
		} catch (IOException e) {
			// Bind and accept failures are reported through the listener, not thrown.
			listener.onLog(Ftil.fff("TCP %s LISTEN ERROR %s", getPort(), e.getMessage()));
		} catch (Exception e) {
			logger.e(e);
		} finally {
			closeServerSck();
		}
		return getSocket();
	}

	private void closeServerSck() {
		try {
			if (null != ss) {
				ss.close();
			}
		} catch (Exception e) {
			logger.w(e.getMessage());
		}
	}

	/**
	 * 내부 정보로 소켓 연결을 시도한다
	 * 
	 * @param listener
	 */
	public Socket tryConnect(TcpLogListener listener) {
		assertNotContd();
		try {
			Socket sck = new Socket();
			listener.onLog(Ftil.fff("TCP CONNECTING %s", ipClient()));
			sck.connect(ipClient(), CONNECTING_TIME);
			defSckOpt(sck);
			listener.onLog(Ftil.fff("TCP CONNECTED %s>%s", getSckRemote(), getSckLocal()));
		} catch (IOException e) {
			listener.onLog(Ftil.fff("TCP %s CONNECT ERROR %s", ipClient(), e.getMessage()));
		} catch (Exception e) {
			logger.e(e);
		}
		// Either the newly connected socket or, after a failure, whatever was stored before.
		return getSocket();
	}

	public Socket getSocket() {
		return socket;
	}

	public void defSckOpt(Socket sck) throws IOException {
		// Stored before the null check, so null clears the connection state.
		socket = sck;
		if (null == sck) {
			return;
		}
		// Nagle's algorithm is turned off, so small writes are sent at once.
		sck.setTcpNoDelay(true);
		dis = new DataInputStream(sck.getInputStream());
		dos = new DataOutputStream(sck.getOutputStream());
	}

	/**
	 * @throws IOException
	 * @see DataInputStream#readByte()
	 */
	public byte read() throws IOException {
		assertContd();
		return dis.readByte();
	}

	/**
	 * @throws IOException
	 * @see DataInputStream#readInt()
	 */
	public int readBeInt() throws IOException {
		assertContd();
		return dis.readInt();
	}

	public byte[] readUntil(byte b) throws IOException {
		MemoryBuffer mb = new MemoryBuffer(256);
		byte value;
		do {
			// Stops after reading b, which is included in the returned bytes; an ended stream
			// throws instead.
			value = read();
			mb.append(new byte[] { value });
		} while (value != b);
		return mb.toBytes();
	}

	/**
	 * @param size
	 * @return 정해진 크기를 정확히 읽는다
	 * @throws IOException
	 * @see DataInputStream#readFully(byte[])
	 */
	public byte[] read(int size) throws IOException {
		assertContd();
		byte[] bs = new byte[size];
		// readFully blocks until size bytes are read; a stream that ends early throws
		// EOFException.
		dis.readFully(bs);
		return bs;
	}

	public String readAscii(int size) throws IOException {
		// Uses the platform default charset.
		return new String(read(size));
	}

	public String readAscii(int size, String charset) throws IOException {
		return new String(read(size), charset);
	}

	/**
	 * @param i
	 * @see DataOutputStream#writeInt(int)
	 */
	public boolean writeBeInt(int i) throws IOException {
		assertContd();
		dos.writeInt(i);
		// Flushes after every write so the value is sent immediately.
		dos.flush();
		return true;
	}

	/**
	 * @param bs
	 * @throws IOException
	 */
	public boolean write(byte[] bs) throws IOException {
		assertContd();
		dos.write(bs);
		dos.flush();
		return true;
	}

	/**
	 * int length + byte[]
	 * 
	 * @param length
	 * @param bs
	 */
	public boolean write(int length, byte[] bs) throws IOException {
		assertContd();
		// Sends length as a 4-byte big-endian prefix before bs. For example, length 3 with 3 bytes
		// sends 7 bytes. length is not checked against bs.length.
		dos.writeInt(length);
		dos.write(bs);
		dos.flush();
		return true;
	}

	private void assertContd() throws IOException {
		// Guards every read and write; a null, closed or half-closed socket throws here.
		if (isConnected()) {
			return;
		}
		String s = Ftil.fff("Not connected (%s/%d)", getIpAddress(), getPort());
		throw new IOException(s);
	}

	private void assertNotContd() {
		Assert.isFalse(isConnected(), "Already connected (%s/%d)", getIpAddress(), getPort());
		// Listening or connecting needs a configured port other than 0.
		Assert.isFalse(0 == getPort(), "Tcp port is 0");
	}

	public void close() {
		try {
			// Closes a leftover server socket first; exceptions from either close are ignored.
			closeServerSck();
			TcpUtils.quietClose(getSocket());
		} catch (Exception e) {

		}
	}

	/**
	 * @param millis
	 * @see java.net.Socket#setSoTimeout(int)
	 */
	public void setTimeout(int millis) {
		// Read timeout for the current socket only; sockets opened later start without it.
		TcpUtils.quietSetTimeout(getSocket(), millis);
	}
}
