/*
 * Starts the whole server from its shipped settings and sends one echo request over each
 * transport, expecting the example action's reply each time. The two socket transports go through
 * overSocket with the bytesParser bean from the Spring context. HTTP is sent as JSON through
 * HttpURLConnection, and the stream and Ice endpoints go through the project's own clients. The
 * ports are fixed in the assertions, so they must match the shipped configuration.
 */
package sacred.alliance.magic.core.server;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

import sacred.alliance.magic.channel.SocketTest;
import sacred.alliance.magic.client.http.HttpStreamClient;
import sacred.alliance.magic.client.zeroc.DefaultIceClient;
import sacred.alliance.magic.codec.impl.bytes.BytesMessageParser;
import sacred.alliance.magic.core.spring.SpringContext;
import sacred.alliance.magic.example.message.EchoReqMessage;
import sacred.alliance.magic.example.message.EchoRespMessage;

/**
 * Server.main from the shipped settings (config.properties, spring/*.xml, sacred.properties): the
 * example's request gets its reply over all five transports.
 */
public class ShippedServerTest {

	static EchoRespMessage overSocket(BytesMessageParser parser, int port, String text) throws Exception {
		// Encodes the request with the parser, exchanges bytes on the port and decodes the reply;
		// the cast fails if anything but an EchoRespMessage comes back.
		return (EchoRespMessage) parser.toMessage(SocketTest.exchange(port, parser.fromMessage(new EchoReqMessage(text, 1))));
	}

	@Test
	public void everyTransportAnswersTheExampleRequest() throws Exception {
		// The test connects right after main returns, without waiting for the listeners.
		Server.main(new String[] { "1500" });
		ApplicationContext context = SpringContext.getInstance().getApplicationContext();
		BytesMessageParser parser = (BytesMessageParser) context.getBean("bytesParser");

		assertEquals("echo:mina", overSocket(parser, 9101, "mina").getText());
		assertEquals("echo:netty", overSocket(parser, 9103, "netty").getText());

		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:9102/echo").openConnection();
		http.setDoOutput(true);
		// commandId 101 selects EchoReqMessage; the reply carries EchoRespMessage's id 102,
		// echo:http, and number 1 + 1 = 2.
		http.getOutputStream().write("{\"commandId\":101,\"text\":\"http\",\"number\":1}".getBytes(StandardCharsets.UTF_8));
		InputStream in = http.getInputStream();
		assertEquals("{\"commandId\":102,\"number\":2,\"text\":\"echo:http\"}", new String(in.readAllBytes(), StandardCharsets.UTF_8));

		HttpStreamClient jetty = new HttpStreamClient();
		jetty.setUrl("http://127.0.0.1:9104/stream");
		jetty.setMessageParser(parser);
		assertEquals("echo:jetty", ((EchoRespMessage) jetty.sendMessage(new EchoReqMessage("jetty", 1))).getText());

		String uri = ((IceServer) context.getBean("iceServer")).getURI();
		// The URI reported by the Ice server is also the one the client connects to.
		assertEquals("ice://echo:tcp -h 127.0.0.1 -p 9105", uri);
		DefaultIceClient ice = new DefaultIceClient(uri, 1, parser);
		assertEquals("echo:ice", ((EchoRespMessage) ice.sendMessage(new EchoReqMessage("ice", 1))).getText());
	}
}
