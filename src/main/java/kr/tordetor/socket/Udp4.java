/*
 * Gives stream-like reads over UDP. A background thread receives datagrams on the server port and
 * appends their payloads to one shared buffer. read blocks until enough bytes are buffered, then
 * cuts them from the front. Sends go out on a separate socket to the target set by openClient. The
 * buffer is guarded by the Monitor lock, and the reader signals the condition after each append so
 * that waiting reads check the length again.
 */
package kr.tordetor.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.Condition;

import kr.tordetor.Ftil;
import kr.tordetor.Thread8;
import kr.tordetor.concurrent.Monitor;
import kr.tordetor.logging.Logger;
import kr.tordetor.utils.MemoryBuffer;

public class Udp4 {
	static Logger logger = Logger.getLogger();
	/**
	 * sckR receives and is read by the background thread; sckW only sends.
	 */
	DatagramSocket sckR, sckW;
	/**
	 * Holds received bytes not yet consumed; its position is the number of buffered bytes, since
	 * appends advance it and read rewrites it.
	 */
	MemoryBuffer all = new MemoryBuffer( 1024 * 1024 );
	Monitor monitor = new Monitor();
	Condition cd = monitor.newCondition();
	/**
	 * Passed to quietAwait for each wait; zero or less means waiting without a limit.
	 */
	int timeout = 0;
	InetAddress clientIpaddr = null;
	int clientPort = 0;

	/**
	 * Failures while creating the socket or resolving the host are only logged; nothing is thrown
	 * to the caller.
	 */
	public void openClient(String ip, int port){
		try{
			sckW = new DatagramSocket();
			clientIpaddr = InetAddress.getByName(ip);
			clientPort = port;
		} catch(Exception e){
			logger.e(e);
		}
	}
	/** @throws SocketException when the port cannot be bound; no reader thread is started then */
	public void openServer(int port, int secondTimeout) throws SocketException {
		try {
			sckR = new DatagramSocket(port);
			sckR.setReceiveBufferSize(1024 * 1024);
			this.timeout = secondTimeout;
		} catch (SocketException e) {
			logger.e(e);
			throw e;
		}
		// The reader thread starts only after the port is bound.
		Thread8.platform().start(this::task_read);
	}

	private void task_read() {
		// Ends once close() has closed the socket.
		for(;!sckR.isClosed();){
			// Each datagram gets a fresh 2048-byte array; DatagramPacket drops any bytes beyond
			// its length, so larger datagrams are truncated.
			byte bs[] = new byte[2048];
			DatagramPacket pk = new DatagramPacket(bs, bs.length);
			try {
				sckR.receive(pk);
				// The lock is taken only after receive returns, so the blocking receive never
				// holds it.
				monitor.lock();
				all.append(pk.getData(), 0, pk.getLength());
				monitor.signalAll(cd);
			} catch (Exception e) {
				logger.e(e);
			} finally{
				// A failed receive never took the lock.
				if (monitor.isHeldByCurrentThread())
					monitor.unlock();
			}
		}
	}
	/** Closes both sockets, which ends the reader thread. */
	public void close() {
		if (null != sckR)
			sckR.close();
		if (null != sckW)
			sckW.close();
	}
	public void send(byte... bs){
		try {
			DatagramPacket dp = new DatagramPacket(bs, bs.length, clientIpaddr, clientPort);
			sckW.send(dp);
		} catch (IOException e) {
			logger.e(e);
		}
	}
	public byte[] read(int size) throws SocketTimeoutException{
		for(;all.getPos() < size; ){
			try{
				monitor.lock();
				// Checked again under the lock, so a datagram appended since the check above is not
				// waited for.
				if (all.getPos() >= size)
					continue;
				// Each wait lasts one timeout period. A wait that ends without a signal throws,
				// while a signal that still leaves too few bytes starts a fresh full wait.
				if( timeout > 0 ){
					if( !monitor.quietAwait(cd, timeout) ){
						throw new SocketTimeoutException( Ftil.fff("Udp4 read timeout length(%d)", size ) );
					}
				} else {
					monitor.quietAwait(cd);
				}
			} finally{
				monitor.unlock();
			}
		}

		try{
			monitor.lock();
			// Example: with 10 bytes buffered and size 4, the first 4 are returned and the other 6
			// are copied to the start, leaving the position at 6.
			int pos = all.getPos();
			all.chgPos(0);
			byte[] bb = all.read(size);
			byte after[] = all.read(pos-size);
			all.chgPos(0);
			all.append(after);
			return bb;
		} finally{
			monitor.unlock();
		}
	}
	public int readBeInt() throws SocketTimeoutException {
		MemoryBuffer mb = new MemoryBuffer(4);
		// Blocks like read until four bytes are buffered, then decodes them with
		// MemoryBuffer.readBeInt.
		mb.append( read(4) );
		mb.chgPos(0);
		return mb.readBeInt();
	}
}
