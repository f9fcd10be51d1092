/*
 * Drives GameActivity's HTTP and TCP calls against servers it starts on the loopback address, then
 * checks what the game receives, as recorded by the NativeGame shadows and read back through
 * GameTest's await and calls. The HTTP test's server echoes the method, URI and body. It covers a
 * GET, a form POST, a refused connection and a request closed before its answer. The TCP test
 * covers connecting, reading, ordered writes, the peer closing and the game closing.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * HTTP requests and TCP sockets, against servers on 127.0.0.1.
 */
public class NetworkTest extends GameTest {

	@Test
	public void httpGetPostFailureAndClose() throws Exception {
		// Port 0 lets the system pick a free port, which is read back at 45; backlog 0 takes the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (exchange.getRequestURI().getPath().equals("/slow")) {
					try {
						// The 300 ms delay keeps request 14 unanswered while closeHttp runs at 48.
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
				}
				// The echo is "method URI body", so a GET with no body ends in a space, as the
				// expectation at 55 shows.
				byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body)
						.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			int slow = GameActivity.createHttp(14, base + "/slow", null, false);
			GameActivity.closeHttp(slow);
			GameActivity.createHttp(11, base + "/scores?top=3", null, false);
			GameActivity.createHttp(12, base + "/form", "a=1&b=x%20y", false);
			// Binding and then closing a socket leaves a port with no listener, so request 13 is
			// refused and reported with null data.
			ServerSocket closedPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			closedPort.close();
			GameActivity.createHttp(13, "http://127.0.0.1:" + closedPort.getLocalPort() + "/", null, false);

			assertEquals("haxeOnHttpResponse(11, GET /scores?top=3 )", await("haxeOnHttpResponse(11,"));
			// The server sees the body as a=1&b=x+y, so the space written as %20 reaches it as +.
			assertEquals("haxeOnHttpResponse(12, POST /form a=1&b=x+y)", await("haxeOnHttpResponse(12,"));
			assertEquals("haxeOnHttpResponse(13, null)", await("haxeOnHttpResponse(13,"));
			// Waiting past the 300 ms delay and running a frame gives the closed request time to
			// answer; even so, nothing may be reported for 14.
			Thread.sleep(500);
			frame();
			assertTrue(calls("haxeOnHttpResponse(14,").isEmpty());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void tcpConnectReadWriteAndDisconnect() throws Exception {
		// Backlog 2 holds both connections this test makes.
		ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		try {
			GameActivity.createSocket(21, "127.0.0.1", server.getLocalPort());
			Socket peer = server.accept();
			// The events seen in this test are kind 0 on connect, 2 on data and 1 on disconnect,
			// each with null data and size 0 when no bytes come with it.
			assertEquals("haxeOnTCPSocketEvent(21, 0, null, 0)", await("haxeOnTCPSocketEvent(21, 0"));
			peer.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
			assertEquals("haxeOnTCPSocketEvent(21, 2, ping, 4)", await("haxeOnTCPSocketEvent(21, 2"));
			GameActivity.writeSocket(21, "po".getBytes(StandardCharsets.UTF_8), 2);
			// Only the given length is sent: 2 bytes of "ng!" give "ng", so the peer reads "pong".
			GameActivity.writeSocket(21, "ng!".getBytes(StandardCharsets.UTF_8), 2);
			InputStream in = peer.getInputStream();
			assertEquals("pong", new String(in.readNBytes(4), StandardCharsets.UTF_8));
			StringBuilder sent = new StringBuilder();
			// 500 parts of 6 bytes, "00000;" to "00499;", make 3000 bytes that must arrive whole
			// and in order.
			for (int i = 0; i < 500; i++) {
				String part = String.format("%05d;", i);
				GameActivity.writeSocket(21, part.getBytes(StandardCharsets.UTF_8), part.length());
				sent.append(part);
			}
			assertEquals(sent.toString(), new String(in.readNBytes(sent.length()), StandardCharsets.UTF_8));
			peer.close();
			assertEquals("haxeOnTCPSocketEvent(21, 1, null, 0)", await("haxeOnTCPSocketEvent(21, 1"));

			GameActivity.createSocket(22, "127.0.0.1", server.getLocalPort());
			Socket second = server.accept();
			await("haxeOnTCPSocketEvent(22, 0");
			GameActivity.closeSocket(22);
			// -1 is the end of the stream, because closeSocket shut the connection.
			assertEquals(-1, second.getInputStream().read());
			Thread.sleep(200);
			frame();
			// A close by the game raises no disconnect event, so only the connect event is
			// recorded.
			assertEquals(1, calls("haxeOnTCPSocketEvent(22").size());
		} finally {
			server.close();
		}
	}
}
