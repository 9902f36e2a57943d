/*
 * Runs Jetty servlets on loopback against the Spring context loaded once in @BeforeClass, and
 * calls them with the project's HTTP clients and with plain HttpURLConnection. Each test starts
 * its own JettyServer on a free port through start and stops it at the end. stream fetches a
 * parser bean from the shared context to frame and parse the byte-stream requests. Covered are
 * plain servlet mappings, web-app mode from a directory and from a WAR, and plain mode with no
 * mapping.
 */
package sacred.alliance.magic.channel.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import sacred.alliance.magic.example.ExampleChain;
import sacred.alliance.magic.client.http.HttpJsonClient;
import sacred.alliance.magic.client.http.HttpStreamClient;
import sacred.alliance.magic.codec.impl.MessageMapping;
import sacred.alliance.magic.core.Service;
import sacred.alliance.magic.core.codec.MessageParser;
import sacred.alliance.magic.core.server.JettyServer;
import sacred.alliance.magic.core.spring.SpringContext;
import sacred.alliance.magic.example.message.EchoReqMessage;
import sacred.alliance.magic.example.message.EchoRespMessage;

/**
 * Jetty servlets on the shipped Spring context (spring/server.xml), whose "101,102" go through a
 * PooledExecutor.
 */
public class ServletTest {

	/**
	 * Shared by all tests; stream and the JSON client fetch their parser and mapping beans from
	 * it.
	 */
	static ApplicationContext context;

	@BeforeClass
	public static void shippedContext() {
		context = SpringContext.getInstance().getApplicationContext();
		// Server starts the router as an init service
		((Service) context.getBean("router")).start();
	}

	/**
	 * Binds the server to loopback on a free port and runs it through
	 * ExampleChain.startOnItsThread; the port is returned so callers can build URLs.
	 */
	static int start(JettyServer jetty) throws Exception {
		int port = ExampleChain.freePort();
		jetty.setHost("127.0.0.1");
		jetty.setPort(port);
		ExampleChain.startOnItsThread(jetty, port);
		return port;
	}

	@SuppressWarnings("unchecked")
	static EchoRespMessage stream(String url, String parser, String text) throws Exception {
		HttpStreamClient client = new HttpStreamClient();
		client.setUrl(url);
		client.setMessageParser((MessageParser<byte[], byte[]>) context.getBean(parser));
		return (EchoRespMessage) client.sendMessage(new EchoReqMessage(text, 1));
	}

	@Test
	public void servletsAnswerStreamJsonAndComposeClients() throws Exception {
		JettyServer jetty = new JettyServer();
		Map<String, String> mapping = new HashMap<String, String>();
		// All three paths go to the same ActionServlet class.
		for (String path : new String[] { "/stream", "/json", "/compose" }) {
			mapping.put(path, ActionServlet.class.getName());
		}
		jetty.setServletWithMapping(mapping);
		String base = "http://127.0.0.1:" + start(jetty);

		assertEquals("echo:stream", stream(base + "/stream", "bytesParser", "stream").getText());

		HttpJsonClient json = new HttpJsonClient();
		json.setUrl(base + "/json");
		json.setMessageMapping((MessageMapping) context.getBean("messageMapping"));
		EchoRespMessage resp = (EchoRespMessage) json.sendMessage(new EchoReqMessage("json", 9));
		assertEquals("echo:json", resp.getText());
		assertEquals(10, resp.getNumber());

		// A JSON POST without the __cmdid__ header still gets 200 but an empty body, since no
		// message goes through.
		HttpURLConnection noHeader = (HttpURLConnection) new URL(base + "/json").openConnection();
		noHeader.setDoOutput(true);
		noHeader.getOutputStream().write("{\"commandId\":101,\"text\":\"x\"}".getBytes("UTF-8"));
		assertEquals(200, noHeader.getResponseCode());
		assertEquals("no message went through", 0, noHeader.getInputStream().readAllBytes().length);

		// A GET carries the URL-encoded JSON as the whole query string, with the command id in a
		// header; the reply is the response message as JSON, with number 1 + 1 = 2.
		HttpURLConnection get = (HttpURLConnection) new URL(base + "/json?"
				+ java.net.URLEncoder.encode("{\"commandId\":101,\"text\":\"a b\",\"number\":1}", "UTF-8")).openConnection();
		get.setRequestProperty("__cmdid__", "101");
		assertEquals("{\"commandId\":102,\"number\":2,\"text\":\"echo:a b\"}",
				new String(get.getInputStream().readAllBytes(), "UTF-8"));

		// /compose answers requests framed by either of two parser beans.
		assertEquals("echo:two", stream(base + "/compose", "bytesParser", "two").getText());
		assertEquals("echo:four", stream(base + "/compose", "bytes4Parser", "four").getText());
		jetty.stop();
	}

	@Test
	public void webappModeServesTheServletFromWebXmlAndFromAWar() throws Exception {
		File resourceBase = new File("target/test-classes/webapp");
		JettyServer webapp = new JettyServer();
		webapp.setWebAppContextSupport(true);
		webapp.setContextPath("/app");
		webapp.setResourceBase(resourceBase.getPath());
		webapp.setWebXmlPath(new File(resourceBase, "WEB-INF/web.xml").getPath());
		webapp.setServletWithMapping(Collections.singletonMap("/compose", ActionServlet.class.getName()));
		int port = start(webapp);
		// /stream is not in the servlet mapping, so the answer comes from the servlet declared in
		// web.xml.
		assertEquals("echo:webapp", stream("http://127.0.0.1:" + port + "/app/stream", "bytesParser", "webapp").getText());
		assertEquals("mapped in the web app", "echo:mapped",
				stream("http://127.0.0.1:" + port + "/app/compose", "bytesParser", "mapped").getText());
		webapp.stop();

		// A WAR holding only WEB-INF/web.xml, with an empty servlet mapping, is enough for
		// /war/stream to answer.
		File war = File.createTempFile("magic", ".war");
		war.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
		zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
		zip.write(Files.readAllBytes(new File(resourceBase, "WEB-INF/web.xml").toPath()));
		zip.close();
		JettyServer warServer = new JettyServer();
		warServer.setWebAppContextSupport(true);
		warServer.setContextPath("/war");
		warServer.setWarDeployFlag(true);
		warServer.setWarPath(war.getPath());
		warServer.setServletWithMapping(new LinkedHashMap<String, String>());
		port = start(warServer);
		assertEquals("echo:war", stream("http://127.0.0.1:" + port + "/war/stream", "bytesParser", "war").getText());
		warServer.stop();
	}

	@Test
	public void plainModeWithoutServletMappingRefusesToStart() throws Exception {
		// With neither a servlet mapping nor web-app mode, start returns without binding the port,
		// so the connection is refused.
		JettyServer jetty = new JettyServer();
		int port = ExampleChain.freePort();
		jetty.setHost("127.0.0.1");
		jetty.setPort(port);
		jetty.start();
		try {
			new Socket("127.0.0.1", port).close();
			fail("nothing should listen");
		} catch (java.net.ConnectException expected) {
		}
	}
}
