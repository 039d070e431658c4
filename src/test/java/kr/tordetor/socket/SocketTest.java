package kr.tordetor.socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SocketTest {

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void tcpConnectorListensAndTcp4ConnectsAndTheyTalk() throws Exception {
		int port = freePort();
		List<String> lines = new CopyOnWriteArrayList<>();
		TcpConnector server = new TcpConnector();
		server.setPort(port);
		CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> server.tryListen(lines::add));
		Tcp4 client = new Tcp4();
		client.setPort(port);
		for (int i = 0; i < 50 && !client.isConnected(); i++) {
			Thread.sleep(100);
			if (lines.size() > 0)
				client.tryConnect();
		}
		accepted.get(10, TimeUnit.SECONDS);
		assertTrue(server.isConnected());
		assertTrue(lines.get(0).startsWith("TCP LISTENING") && lines.get(1).startsWith("TCP CONNECTED"), lines.toString());
		assertThrows(IllegalArgumentException.class, client::tryConnect);

		client.write(3, ascii("abc"));
		assertEquals(3, server.readBeInt());
		assertEquals("abc", server.readAscii(3));
		client.writeBeInt(-2);
		client.write(ascii("line\nrest"));
		assertEquals(-2, server.readBeInt());
		assertArrayEquals(ascii("line\n"), server.readUntil((byte) '\n'));
		assertArrayEquals(ascii("rest"), server.read(4));

		server.write(7, ascii("xy"));
		server.writeBeInt(9);
		server.write(ascii("end;"));
		assertEquals(7, client.readBeInt());
		assertArrayEquals(ascii("xy"), client.read(2));
		assertEquals(9, client.readBeInt());
		assertArrayEquals(ascii("end;"), client.readUntil((byte) ';'));

		server.close();
		assertThrows(IOException.class, client::read);
		client.close();

		Tcp4 refused = new Tcp4();
		refused.setPort(freePort());
		refused.tryConnect();
		assertFalse(refused.isConnected());
		assertThrows(IllegalArgumentException.class, new Tcp4()::tryConnect);
	}

	@Test
	void tcpSocketConnectsSendsAndReads() throws Exception {
		TcpSocket socket = new TcpSocket();
		assertThrows(IOException.class, () -> socket.read(1));
		try (ServerSocket server = new ServerSocket(0)) {
			socket.setPort(server.getLocalPort());
			socket.tryConnect("PEER");
			assertTrue(socket.isConnected());
			try (Socket peer = server.accept()) {
				socket.send(ascii("ping"));
				byte[] got = new byte[4];
				new DataInputStream(peer.getInputStream()).readFully(got);
				assertArrayEquals(ascii("ping"), got);
				DataOutputStream out = new DataOutputStream(peer.getOutputStream());
				out.writeInt(42);
				out.write(ascii("ok\u0003tail"));
				assertEquals(42, socket.readBeInt());
				assertArrayEquals(ascii("ok\u0003"), socket.readTo((byte) 3));
				assertArrayEquals(ascii("tail"), socket.read(4));
			}
			socket.close();
		}
	}

	@Test
	void udpReadsAcrossDatagramsAndTimesOut() throws Exception {
		int port = freePort();
		Udp4 server = new Udp4();
		server.openServer(port, 1);
		Udp4 client = new Udp4();
		client.openClient("127.0.0.1", port);
		client.send(ascii("ab"));
		client.send(ascii("cd"));
		Thread.sleep(200);
		assertArrayEquals(ascii("abc"), server.read(3));
		assertArrayEquals(ascii("d"), server.read(1));
		client.send(new byte[] { 0, 0, 1 });
		client.send((byte) 2);
		Thread.sleep(200);
		assertEquals(258, server.readBeInt());
		assertThrows(SocketTimeoutException.class, () -> server.read(1));
		assertThrows(SocketException.class, () -> new Udp4().openServer(port, 1));
	}
}
