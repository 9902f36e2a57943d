/*
 * Starts real servers on loopback and drives them with raw sockets or the project's clients,
 * checking both the decoded replies and the exact framing on the wire. Mina servers go through
 * start, which records the server and its port in fields that the @After stop and the tests read;
 * socketServer builds the framed echo pipeline on top of it. Replies are read with readPacket,
 * which expects a two-byte length that counts itself. The echo chain answers text t and number n
 * with "echo:" + t and n + 1.
 */
package sacred.alliance.magic.channel;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.After;
import org.junit.Test;

import sacred.alliance.magic.channel.mina.MinaChannelHandler;
import sacred.alliance.magic.channel.mina.MinaIoHandlerSupport;
import sacred.alliance.magic.channel.mina.RwTimeFilter;
import sacred.alliance.magic.channel.netty.NettyIoHandlerSupport;
import sacred.alliance.magic.channel.netty.NettyPipelineFactory;
import sacred.alliance.magic.core.server.NettyServer;
import sacred.alliance.magic.channel.http.DefaultUrlMapping;
import sacred.alliance.magic.channel.http.HttpContext;
import sacred.alliance.magic.channel.http.mina.HttpMinaCodecFactory;
import sacred.alliance.magic.channel.http.mina.MinaHttpHandlerSupport;
import sacred.alliance.magic.channel.http.service.DefaultHttpService;
import sacred.alliance.magic.channel.http.service.HttpService;
import sacred.alliance.magic.channel.http.service.SimpleHttpService;
import sacred.alliance.magic.client.mina.MinaClient;
import sacred.alliance.magic.client.mina.MinaConnectorFactory;
import sacred.alliance.magic.codec.impl.bytes.BytesMessageParser;
import sacred.alliance.magic.codec.impl.bytes.DefaultMinaV2Security;
import sacred.alliance.magic.codec.impl.bytes.MinaV2CodecFactory;
import sacred.alliance.magic.codec.impl.bytes.ProtobufMessageParser;
import sacred.alliance.magic.core.executor.PooledExecutor;
import sacred.alliance.magic.core.server.MinaServer;
import sacred.alliance.magic.example.ExampleChain;
import sacred.alliance.magic.example.message.EchoReqMessage;
import sacred.alliance.magic.example.message.EchoRespMessage;

/**
 * Mina socket server, Mina HTTP server, Mina client and Netty server on 127.0.0.1.
 */
public class SocketTest {

	static final String HOST = "127.0.0.1";

	/**
	 * Set by start and stopped after each test; each test starts at most one Mina server, so
	 * overwriting it loses nothing.
	 */
	MinaServer server;
	/**
	 * Port of the latest Mina server; tests connect to it once start has returned.
	 */
	int port;

	/**
	 * The handler arrives as Object and is cast to Mina's IoHandler before server.start, so
	 * anything else fails with ClassCastException without starting a server. Filters are installed
	 * from the given map, so its iteration order is the order handed to the server.
	 */
	MinaServer start(Object handler, Map<String, IoFilter> filters) throws Exception {
		port = ExampleChain.freePort();
		server = new MinaServer();
		server.setAcceptor(new NioSocketAcceptor());
		server.setSocketAddress(new InetSocketAddress(HOST, port));
		server.setFilterMap(filters);
		server.setHandler((org.apache.mina.core.service.IoHandler) handler);
		server.start();
		return server;
	}

	/**
	 * Builds the framed echo server: a read/write-time filter, then the codec filter, then the
	 * handler chain run through a PooledExecutor. When security is given, it shares the codec's
	 * own parser and is attached to the codec, so decoding decrypts; with null the wire is plain.
	 * The codec is returned so tests can change its limits or reuse its parser.
	 */
	MinaV2CodecFactory socketServer(DefaultMinaV2Security security) throws Exception {
		MinaV2CodecFactory codec = new MinaV2CodecFactory(ExampleChain.ioBufferParser());
		if (null != security) {
			security.setMessageParser(codec.getMessageParser());
			codec.setSecurity(security);
		}
		// LinkedHashMap keeps insertion order, so rw comes before codec when the map is iterated.
		Map<String, IoFilter> filters = new LinkedHashMap<String, IoFilter>();
		filters.put("rw", new RwTimeFilter());
		filters.put("codec", new ProtocolCodecFilter(codec));
		MinaIoHandlerSupport support = new MinaIoHandlerSupport();
		support.setHandler(ExampleChain.wire(new MinaChannelHandler(), new PooledExecutor<ChannelEvent>()));
		start(support, filters);
		return codec;
	}

	/**
	 * Runs after every test, failed ones included, so the listening port is released.
	 */
	@After
	public void stop() {
		if (null != server) {
			server.stop();
		}
	}

	/**
	 * Reads one reply in the two-byte form: the unsigned length counts its own two bytes, so a
	 * length of 9 means 7 body bytes. A length below 2 gives a negative array size, and the
	 * zero-then-int long form is not handled here; the Netty test reads that form by hand.
	 */
	static byte[] readPacket(InputStream in) throws Exception {
		DataInputStream dis = new DataInputStream(in);
		int len = dis.readUnsignedShort();
		byte[] body = new byte[len - 2];
		dis.readFully(body);
		return body;
	}

	/**
	 * Expects a body that starts at the command id, with the length header already stripped; the
	 * cast fails if the reply is not an echo response.
	 */
	static EchoRespMessage reply(BytesMessageParser parser, byte[] body) throws Exception {
		return (EchoRespMessage) parser.toMessage(body);
	}

	@Test
	public void socketServerAnswersPacketsWholeBatchedAndSplit() throws Exception {
		// One connection carries four cases in turn: a whole packet, two packets in one write, one
		// packet split across writes, and a short body framed with the long header.
		socketServer(null);
		BytesMessageParser parser = ExampleChain.bytesParser();
		Socket socket = new Socket(HOST, port);
		socket.setSoTimeout(5000);
		OutputStream out = socket.getOutputStream();
		out.write(parser.fromMessage(new EchoReqMessage("one", 1)));
		assertEquals("echo:one", reply(parser, readPacket(socket.getInputStream())).getText());

		byte[] a = parser.fromMessage(new EchoReqMessage("two", 2));
		byte[] b = parser.fromMessage(new EchoReqMessage("three", 3));
		// Joining both packets into a single write makes the server find two frames in one read.
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		out.write(both);
		EchoRespMessage r1 = reply(parser, readPacket(socket.getInputStream()));
		EchoRespMessage r2 = reply(parser, readPacket(socket.getInputStream()));
		// Requests 2 and 3 come back as 3 and 4, so 3 + 4 - 2 = 5; the sum does not depend on
		// which reply is read first.
		assertEquals(5, r1.getNumber() + r2.getNumber() - 2);

		byte[] c = parser.fromMessage(new EchoReqMessage("split", 9));
		// Only the first 5 bytes go out; the flush and the pause let them reach the server alone,
		// so the decoder must hold a partial frame until the rest arrives.
		out.write(Arrays.copyOf(c, 5));
		out.flush();
		Thread.sleep(200);
		out.write(Arrays.copyOfRange(c, 5, c.length));
		EchoRespMessage r3 = reply(parser, readPacket(socket.getInputStream()));
		assertEquals("echo:split", r3.getText());
		// The request number 9, plus 1.
		assertEquals(10, r3.getNumber());

		byte[] d = parser.fromMessage(new EchoReqMessage("long header", 1));
		// Rebuilds the same request in the long form: a zero short, then an int total length of 2
		// + 4 + (d.length - 2) = d.length + 4, then d without its own two-byte header. Sending
		// only 4 of the 6 header bytes first checks that an incomplete long header is also waited
		// for.
		byte[] longHeader = java.nio.ByteBuffer.allocate(d.length + 4).putShort((short) 0).putInt(d.length + 4)
				.put(d, 2, d.length - 2).array();
		out.write(longHeader, 0, 4);
		out.flush();
		Thread.sleep(200);
		out.write(longHeader, 4, longHeader.length - 4);
		// The reply is small, so it comes back in the two-byte form that readPacket expects.
		assertEquals("echo:long header", reply(parser, readPacket(socket.getInputStream())).getText());
		socket.close();
	}

	@Test
	public void overLongLengthClosesTheSession() throws Exception {
		// The receive limit is lowered to 100 before any client connects. The four bytes are a
		// length header over that limit with no body behind it. The server is expected to close
		// the session rather than wait, so the read sees end of stream (-1) instead of timing out
		// after 5000 ms.
		socketServer(null).setRecvMaxPackLength(100);
		Socket socket = new Socket(HOST, port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(new byte[] { 0x01, 0x00, 0x00, 0x65 });
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
	}

	@Test
	public void securedSocketDecryptsRequestsAndEncryptsReplies() throws Exception {
		final DefaultMinaV2Security security = new DefaultMinaV2Security();
		MinaV2CodecFactory codec = socketServer(security);
		// Added first in the chain so the key is on the session from its creation, before the
		// codec can decode a packet from it; the client side below uses the same key value.
		server.getAcceptor().getFilterChain().addFirst("key", new IoFilterAdapter() {
			@Override
			public void sessionCreated(NextFilter next, IoSession session) throws Exception {
				security.setRandomKey(session, (byte) 37);
				next.sessionCreated(session);
			}
		});
		// Client half of the exchange: a second security object on a DummySession with the same
		// key and the server codec's parser encrypts the request and later decrypts the reply.
		DefaultMinaV2Security clientSide = new DefaultMinaV2Security();
		clientSide.setMessageParser(codec.getMessageParser());
		DummySession clientSession = new DummySession();
		clientSide.setRandomKey(clientSession, (byte) 37);

		IoBuffer packet = codec.getMessageParser().fromMessage(new EchoReqMessage("hidden", 4));
		byte[] plain = Arrays.copyOf(packet.array(), packet.limit());
		// Encrypts the packet buffer in place for command 101, so wire must differ from the plain
		// copy taken before.
		clientSide.encrypt(packet, clientSession, 101);
		byte[] wire = Arrays.copyOf(packet.array(), packet.limit());
		assertFalse(Arrays.equals(plain, wire));

		Socket socket = new Socket(HOST, port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(wire);
		byte[] body = readPacket(socket.getInputStream());
		BytesMessageParser parser = ExampleChain.bytesParser();
		// Read without decryption, the reply either fails to parse or yields other text. The catch
		// takes only Exception, so a failed assertNotEquals, being an AssertionError, still fails
		// the test.
		try {
			EchoRespMessage undecrypted = reply(parser, body.clone());
			assertNotEquals("echo:hidden", undecrypted.getText());
		} catch (Exception expected) {
		}
		EchoRespMessage resp = reply(parser, clientSide.decrypt(body, clientSession, null));
		assertEquals("echo:hidden", resp.getText());
		socket.close();
	}

	@Test
	public void minaClientSendsAndReceivesRefusesAfterCloseAndFailsOnClosedPort() throws Exception {
		// The client uses only the codec filter built for the running server, so it frames and
		// parses exactly as the server does.
		MinaV2CodecFactory codec = socketServer(null);
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		MinaConnectorFactory factory = new MinaConnectorFactory();
		Map<String, IoFilter> filters = new LinkedHashMap<String, IoFilter>();
		filters.put("codec", new ProtocolCodecFilter(codec));
		factory.setFilterMap(filters);
		// Every decoded reply is queued so the test thread can wait for it with a timeout.
		factory.setIoHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				received.add(message);
			}
		});
		factory.init();
		MinaClient client = new MinaClient(factory, HOST, port);
		assertTrue(client.isConnected());
		client.sendMessage(new EchoReqMessage("client", 1));
		// poll returns null if nothing arrives within 5 seconds.
		EchoRespMessage resp = (EchoRespMessage) received.poll(5, TimeUnit.SECONDS);
		assertEquals("echo:client", resp.getText());
		client.close();
		// The pause lets the close complete before the late send is tried.
		Thread.sleep(100);
		try {
			client.sendMessage(new EchoReqMessage("late", 1));
			fail("closed client");
		} catch (RuntimeException expected) {
		}
		try {
			// A fresh free port on which nothing was started, so connecting fails and the
			// constructor throws.
			new MinaClient(factory, HOST, ExampleChain.freePort());
			fail("nothing listens there");
		} catch (RuntimeException expected) {
		}
	}

	/**
	 * Sends one raw request and reads until the server closes the connection, so a server that
	 * keeps it open makes this fail after the 5000 ms timeout. ISO-8859-1 maps every byte to one
	 * char and back, so binary bodies survive the String round trip.
	 */
	static String http(int port, String request) throws Exception {
		Socket socket = new Socket(HOST, port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
		byte[] all = socket.getInputStream().readAllBytes();
		socket.close();
		return new String(all, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void httpServerAnswersMappedServicesAnd404And405And500() throws Exception {
		// the HTTP session frames each reply with getPackLengthData, so its parser writes bare bodies
		ProtobufMessageParser parser = new ProtobufMessageParser();
		parser.setMapping(ExampleChain.mapping());
		// /echo decodes the body with the parser, runs the echo chain and encodes the reply;
		// /hello returns a string built from the request method.
		DefaultHttpService echo = new DefaultHttpService();
		echo.setHandler(ExampleChain.wire());
		echo.setMessageParser(parser);
		Map<String, HttpService> services = new LinkedHashMap<String, HttpService>();
		services.put("/echo", echo);
		services.put("/hello", new SimpleHttpService() {
			@Override
			public String getStringBody(HttpContext context) {
				return "hello " + context.getRequest().getMethod();
			}
		});
		// The mapping gets the services map itself; the last step adds "/" to it after the server
		// has started and expects the change to take effect.
		DefaultUrlMapping mapping = new DefaultUrlMapping();
		mapping.setServiceMap(services);
		MinaHttpHandlerSupport support = new MinaHttpHandlerSupport();
		support.setUrlMapping(mapping);
		Map<String, IoFilter> filters = new LinkedHashMap<String, IoFilter>();
		filters.put("codec", new ProtocolCodecFilter(new HttpMinaCodecFactory()));
		start(support, filters);

		byte[] body = parser.fromMessage(new EchoReqMessage("over http", 41));
		// Content-Length covers the two-byte prefix from getPackLengthData plus the bare body.
		String head = "POST /echo HTTP/1.1\r\nHost: x\r\nContent-Length: " + (body.length + 2) + "\r\n\r\n";
		String answer = http(port, head + new String(parser.getPackLengthData(body.length), StandardCharsets.ISO_8859_1)
				+ new String(body, StandardCharsets.ISO_8859_1));
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
		// The reply's command id comes back as a header: 102, the echo response.
		assertTrue(answer.contains("__cmdid__: 102\r\n"));
		// The body after the blank line starts with a two-byte length prefix, which is skipped
		// before decoding.
		byte[] replyBody = answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
		EchoRespMessage resp = (EchoRespMessage) parser.toMessage(Arrays.copyOfRange(replyBody, 2, replyBody.length));
		assertEquals("echo:over http", resp.getText());
		// The request number 41, plus 1.
		assertEquals(42, resp.getNumber());

		assertTrue(http(port, "GET /hello?x=1 HTTP/1.1\r\n\r\n").endsWith("\r\n\r\nhello GET"));
		assertTrue(http(port, "GET /missing HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
		// /hello answers GET but not PUT, giving 405; three bytes that do not decode to a message
		// give 500.
		assertTrue(http(port, "PUT /hello HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405 "));
		assertTrue(http(port, "POST /echo HTTP/1.1\r\nContent-Length: 3\r\n\r\nbad").startsWith("HTTP/1.1 500 "));
		// With "/" mapped, an unknown path falls back to it instead of giving 404.
		services.put("/", services.get("/hello"));
		assertTrue(http(port, "GET /missing HTTP/1.1\r\n\r\n").endsWith("hello GET"));
	}

	/**
	 * Like http but for framed sockets: one request, one reply with a two-byte header, then the
	 * connection is closed.
	 */
	public static byte[] exchange(int port, byte[] request) throws Exception {
		Socket socket = new Socket(HOST, port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(request);
		byte[] body = readPacket(socket.getInputStream());
		socket.close();
		return body;
	}

	@Test
	public void nettyServerAnswersTheSameBytesAsTheMinaSocketServer() throws Exception {
		// A Mina socket server runs as well, so the same request bytes can be compared across both
		// servers.
		socketServer(null);
		BytesMessageParser parser = ExampleChain.bytesParser();
		NettyIoHandlerSupport ioHandler = new NettyIoHandlerSupport();
		ioHandler.setHandler(ExampleChain.wire());
		NettyPipelineFactory pipeline = new NettyPipelineFactory();
		pipeline.setMessageParser(parser);
		pipeline.setIoHandler(ioHandler);
		NettyServer netty = new NettyServer();
		int nettyPort = ExampleChain.freePort();
		netty.setSocketAddress(new InetSocketAddress(HOST, nettyPort));
		netty.setPipelineFactory(pipeline);
		netty.start();

		byte[] request = parser.fromMessage(new EchoReqMessage("netty", 7));
		byte[] fromNetty = exchange(nettyPort, request);
		assertEquals("echo:netty", reply(parser, fromNetty).getText());
		// Both servers must produce byte-identical reply bodies.
		assertArrayEquals(exchange(port, request), fromNetty);

		// 70000 chars push the body past 65535 bytes, so both request and reply use the
		// zero-then-int header; the reply text grows by the 5 chars of "echo:".
		char[] big = new char[70000];
		Arrays.fill(big, 'n');
		request = parser.fromMessage(new EchoReqMessage(new String(big), 1));
		assertEquals("a zero-then-int header", 0, request[0] + request[1]);
		Socket socket = new Socket(HOST, nettyPort);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(request);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		assertEquals(0, in.readShort());
		// The int is the whole packet length, 2 + 4 header bytes included, so the body is 6 bytes
		// shorter.
		byte[] body = new byte[in.readInt() - 6];
		in.readFully(body);
		assertEquals(70000 + 5, reply(parser, body).getText().length());
		socket.close();
		netty.stop();
	}
}
