/*
 * Runs an Ice echo server on loopback and calls it through the project's Ice clients, a raw Ice
 * proxy and the URI factory, then checks round-robin proxies and config hot reload. start writes a
 * temp endpoints config and registers an IceHandlerSupport servant under the identity "echo". It
 * stores the chosen port in the static port field, which every later proxy string reads. Threads
 * of Ice client pools are counted to tell whether communicators replaced on reload are destroyed.
 */
package sacred.alliance.magic.channel.zeroc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import sacred.alliance.magic.client.ClientUriFactory;
import sacred.alliance.magic.client.zeroc.DefaultIceClient;
import sacred.alliance.magic.client.zeroc.ProxyGroup;
import sacred.alliance.magic.codec.impl.bytes.BytesMessageParser;
import sacred.alliance.magic.codec.json.JsonByteMessageParser;
import sacred.alliance.magic.conf.Configable;
import sacred.alliance.magic.conf.ConfigReloadManager;
import sacred.alliance.magic.core.server.IceServer;
import sacred.alliance.magic.example.ExampleChain;
import sacred.alliance.magic.example.message.EchoReqMessage;
import sacred.alliance.magic.example.message.EchoRespMessage;

public class IceTest {

	/**
	 * Writes the text as UTF-8 to a temp file that is removed when the JVM exits.
	 */
	static File write(String text) throws Exception {
		File file = File.createTempFile("ice", ".cfg");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Overwritten by each start, so after a second start it names the second server.
	 */
	static int port;

	static IceServer start() throws Exception {
		port = ExampleChain.freePort();
		IceServer server = new IceServer();
		server.setConfigFile(write("IceServer.Endpoints=tcp -h 127.0.0.1 -p " + port + "\n").getPath());
		IceHandlerSupport servant = new IceHandlerSupport();
		servant.setHandler(ExampleChain.wire());
		servant.setMessageParser(ExampleChain.bytesParser());
		Map<String, Ice.Object> services = new HashMap<String, Ice.Object>();
		services.put("echo", servant);
		server.setServiceMap(services);
		// as Server hands each entry the program arguments
		server.setArgs(new String[0]);
		ExampleChain.startOnItsThread(server, port);
		return server;
	}

	/**
	 * Counts threads whose names start with Ice.ThreadPool.Client; tests compare counts taken
	 * before and after a reload to see that no extra communicator is left running.
	 */
	static int clientPools() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			n += t.getName().startsWith("Ice.ThreadPool.Client") ? 1 : 0;
		}
		return n;
	}

	static String send(DefaultIceClient client, String text) throws Exception {
		return ((EchoRespMessage) client.sendMessage(new EchoReqMessage(text, 1))).getText();
	}

	@Test
	public void iceServerAnswersClientsFromProxyStringConfigFileAndUriFactory() throws Exception {
		IceServer server = start();
		BytesMessageParser parser = ExampleChain.bytesParser();
		String uri = server.getURI();
		assertEquals("ice://echo:tcp -h 127.0.0.1 -p " + port, uri);

		DefaultIceClient byString = new DefaultIceClient(uri, 2, parser);
		assertEquals("echo:string", send(byString, "string"));
		assertEquals(Collections.singleton("127.0.0.1"), byString.targetHosts());
		File cfg = write("proxy=echo:tcp -h 127.0.0.1 -p " + port + "\npool.size=2\n");
		// Config-file form: the file supplies the proxy and pool.size keys instead of constructor
		// arguments.
		assertEquals("echo:file", send(new DefaultIceClient(cfg.getPath(), parser), "file"));
		try {
			new DefaultIceClient("echo:tcp -h 127.0.0.1 -p " + port, 1, parser);
			fail("no ice://");
		} catch (IllegalArgumentException expected) {
		}

		ClientUriFactory factory = new ClientUriFactory();
		factory.setMessageParser(parser);
		assertEquals("echo:uri", send((DefaultIceClient) factory.createClient(uri), "uri"));
		// The factory returns null, rather than throwing, for a non-Ice scheme and for null.
		assertNull(factory.createClient("http://127.0.0.1/x"));
		assertNull(factory.createClient(null));

		Ice.Communicator communicator = Ice.Util.initialize();
		// A bare proxy with a 5000 ms invocation timeout bypasses the client classes and sends
		// framed bytes straight to the servant.
		IoHandlerSupportPrx raw = IoHandlerSupportPrxHelper.uncheckedCast(
				communicator.stringToProxy("echo:tcp -h 127.0.0.1 -p " + port).ice_invocationTimeout(5000));
		try {
			// These bytes carry a command id that has no mapped class; the servant's failure
			// reaches the caller as Ice.UnknownException.
			raw.execute(new byte[] { 0, 6, 0x03, (byte) 0xE7, 0, 0 });
			fail("unknown commandId 999");
		} catch (Ice.UnknownException expected) {
		}
		communicator.destroy();
		server.stop();

		// A servant with a JSON parser and no handler; the request "null" parses to no message.
		IceHandlerSupport json = new IceHandlerSupport();
		json.setMessageParser(new JsonByteMessageParser());
		final Exception[] failed = new Exception[1];
		json.execute_async(new AMD_IoHandlerSupport_execute() {
			public void ice_response(byte[] ret) {
			}

			public void ice_exception(Exception ex) {
				failed[0] = ex;
			}
		}, "null".getBytes("UTF-8"), null);
		// Checked right after execute_async returns, so the failure must reach the callback before
		// the call returns.
		assertNotNull("a request that parses to no message", failed[0]);
	}

	@Test
	public void proxyGroupHandsItsProxiesOutInTurn() {
		Ice.Communicator communicator = Ice.Util.initialize();
		// ice_getConnectionId only reads the id set on each proxy, so nothing connects to port 1.
		// Three distinct ids, with the fourth equal to the first, show that the group hands out
		// its three proxies in turn.
		ProxyGroup group = new ProxyGroup("echo:tcp -h 127.0.0.1 -p 1", 3, communicator);
		Set<String> ids = new HashSet<String>();
		String first = group.getProxy().ice_getConnectionId();
		ids.add(first);
		ids.add(group.getProxy().ice_getConnectionId());
		ids.add(group.getProxy().ice_getConnectionId());
		assertEquals(3, ids.size());
		assertEquals(first, group.getProxy().ice_getConnectionId());
		communicator.destroy();
	}

	@Test
	public void configReloadPointsTheConfigFileClientAtAnotherServer() throws Exception {
		IceServer first = start();
		File cfg = write("proxy=echo:tcp -h 127.0.0.1 -p " + port + "\n");
		DefaultIceClient client = new DefaultIceClient(cfg.getPath(), ExampleChain.bytesParser());
		assertEquals("echo:first", send(client, "first"));
		first.stop();

		// The second server gets a new port, and port now holds it.
		IceServer second = start();
		// Taken before the reload so that the count afterwards shows whether the client's old
		// communicator was destroyed.
		int communicators = clientPools();
		ConfigReloadManager manager = new ConfigReloadManager();
		manager.setSleepMillis(100);
		final AtomicInteger failing = new AtomicInteger();
		// A second entry whose reload always returns false and counts its calls.
		final File failingFile = write("");
		manager.setConfigList(java.util.Arrays.<Configable> asList(client, new Configable() {
			public String getConfigFile() {
				return failingFile.getPath();
			}

			public boolean hotLoadConfig() {
				failing.incrementAndGet();
				return false;
			}
		}));
		manager.start();
		Files.write(cfg.toPath(), ("proxy=echo:tcp -h 127.0.0.1 -p " + port + "\n").getBytes("UTF-8"));
		// Moving both timestamps 2000 ms ahead makes the manager see a change even when the
		// rewrite lands in the same timestamp unit as the first write.
		cfg.setLastModified(cfg.lastModified() + 2000);
		failingFile.setLastModified(failingFile.lastModified() + 2000);
		// Several 100 ms polls pass before the client is tried against the second server.
		Thread.sleep(500);
		assertEquals("echo:second", send(client, "second"));
		assertEquals("the replaced communicator is destroyed", communicators, clientPools());
		second.stop();
		manager.stop();
		communicators = clientPools();
		// An unparsable proxy: hotLoadConfig called directly returns false, and the thread count
		// shows that the communicator it tried to build does not linger.
		Files.write(cfg.toPath(), "proxy=echo:nowhere -x\n".getBytes("UTF-8"));
		assertFalse(client.hotLoadConfig());
		assertEquals("the failed one is destroyed", communicators, clientPools());
		Thread.sleep(150);
		// The failing entry is expected to have been retried on several polls before stop; the
		// short sleep lets a poll under way finish, and a count that stays flat over the next 400
		// ms shows polling has ended.
		int calls = failing.get();
		assertTrue(calls >= 2);
		Thread.sleep(400);
		assertEquals(calls, failing.get());

		// A manager with no config list still starts and stops; its thread, named
		// ConfigReloadManager, must end within one second of stop.
		ConfigReloadManager idle = new ConfigReloadManager();
		idle.start();
		Thread.sleep(100);
		idle.stop();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("ConfigReloadManager")) {
				t.join(1000);
				assertFalse("stop ends the polling thread in its sleep", t.isAlive());
			}
		}
	}
}
