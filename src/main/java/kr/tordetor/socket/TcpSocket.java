/*
 * Wraps a blocking client TCP connection to a configured address and port, reading and writing
 * through data streams on the socket. The caller sets the port before tryConnect; the address
 * defaults to the loopback address. tryConnect connects with a ten-second timeout and passes the
 * socket to defSckOpt, which stores it and opens the streams. Every read and send first calls
 * assertContd, which throws IOException unless isConnected holds. close and setTimeout pass
 * whatever socket is stored to TcpUtils.
 */
package kr.tordetor.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import kr.tordetor.utils.Assert;
import kr.tordetor.utils.MemoryBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpSocket {
    private static final int SEC_1 = 1000;
	/**
	 * Connect timeout in milliseconds, passed to Socket.connect.
	 */
	private static final int SECOND_10 = 10000;

	/**
	 * tryConnect reassigns this to a logger named by its id, and because the field is static the
	 * new logger is shared by every instance.
	 */
	static Logger logger = LoggerFactory.getLogger(TcpSocket.class);

    private DataInputStream dis; // TCP 소캣을 통해 입력스트림에 접근한다.
    private DataOutputStream dos; // TCP 소캣을 통해 출력스트림에 접근한다.

    private String ipAddress = "127.0.0.1";
    private int port = 0;

    /**
     * Null until defSckOpt stores a socket; getSocket, isConnected and the address getters all
     * treat null as not connected.
     */
    Socket socket;

    /**
     * the remote socket address
     * @return
     */
    public String getSckRemote(){
        // Returns an empty string rather than null when no socket is stored.
        return null == getSocket() ? "" : getSocket().getRemoteSocketAddress().toString();
    }

    public String getSckLocal(){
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
    private SocketAddress ipClient(){
        return new InetSocketAddress(getIpAddress(), getPort());
    }

    public boolean isConnected(){
        if( null == getSocket() ) return false;

        // Counts as connected only while the socket is connected, not closed, and neither
        // direction is shut down; Socket.isConnected alone stays true after close.
        return getSocket().isConnected() &&
            !getSocket().isClosed() &&
            !getSocket().isInputShutdown() &&
            !getSocket().isOutputShutdown();
    }

    /**
     * Failures are logged, not thrown, so the return value is the only signal: a failed connect
     * returns whatever socket was stored before (null on a first attempt), and a successful one
     * returns the new socket.
     */
    public Socket tryConnect(String id){
    	logger = LoggerFactory.getLogger(id);
        assertNotContd();
        try {
            Socket sck = new Socket();
            logger.info(String.format("TCP CONNECTING %s", ipClient()));
            sck.connect(ipClient(), SECOND_10);
            // The new socket becomes visible to getSocket only here, after connect has returned.
            defSckOpt(sck);
            logger.info(String.format("TCP CONNECTED %s>%s", getSckRemote(), getSckLocal()));
        } catch (IOException e) {
            logger.info(String.format("TCP %s CONNECT ERROR %s", ipClient(), e.getMessage()));
        } catch (Exception e){
            logger.error(e.toString());
        }
        return getSocket();
    }
    public Socket getSocket(){
        return socket;
    }

    /**
     * stores the socket and, if not null, enables TCP_NODELAY and opens the streams
     * @param sck
     * @throws IOException
     */
    public void defSckOpt(Socket sck) throws IOException{
    	// Stored before the null check, so passing null clears the socket and makes isConnected
    	// false.
    	socket = sck;
        if( null == sck ) return;
        // TCP_NODELAY turns off Nagle's algorithm, so small writes go out without waiting to be
        // combined.
        sck.setTcpNoDelay(true);
        dis = new DataInputStream(sck.getInputStream());
        dos = new DataOutputStream(sck.getOutputStream());
    }

    /**
     * read byte
     * @return
     * @throws IOException
     */
    public byte read() throws IOException {
        assertContd();
        return dis.readByte();
    }
	public int readBeInt() throws IOException {
		assertContd();
		return dis.readInt();
	}

    public byte[] read(int size) throws IOException {
    	assertContd();
    	byte[] bs = new byte[size];
    	// Blocks until exactly size bytes arrive; readFully throws EOFException if the stream ends
    	// first.
    	dis.readFully(bs);
        return bs;
    }
    /**
     * read until etx (etx included)
     * @throws IOException
     */
    public byte[] readTo(byte etx) throws IOException{
    	assertContd();

    	MemoryBuffer mb = new MemoryBuffer();

    	byte b;
    	// Reads one byte at a time: with etx 0x03 and input 41 42 03 44 it returns 41 42 03 and
    	// leaves 44 unread. If the stream ends before etx, readByte throws EOFException.
    	do{
    		b = dis.readByte();
    		mb.append(new byte[]{b});
    	} while( b != etx );

    	return mb.toBytes();
    }
    public boolean send(byte[] bs) throws IOException{
        assertContd();
        // send
        dos.write(bs);
    	dos.flush();
        // Returns true whenever write and flush complete; failures surface only as IOException.
        return true;
    }

    private void assertContd() throws IOException {
        if(isConnected())
            return;

        // The message reports the configured address and port, not the socket's own addresses.
        String s = String.format("Not connected (%s/%d)", getIpAddress(), getPort());
        throw new IOException(s);
    }

    private void assertNotContd() {
        Assert.isTrue(!isConnected(),
            String.format("Already connected (%s/%d)", getIpAddress(), getPort()));
        // Port 0 is the field's initial value, so this check runs when setPort was never called.
        Assert.isTrue(0 != getPort(), "Tcp port is 0");
    }

	public void close(){
		// Any Exception from closing is caught here, so close itself never throws one, even with
		// no socket stored.
		try{ TcpUtils.quietClose(getSocket()); } catch( Exception e ){}
	}
    public void setTimeout(int millis) {
    	TcpUtils.quietSetTimeout(getSocket(), millis);
    }

}
