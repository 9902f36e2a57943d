/*
 * Checks server start order and the router's annotation lookups against a Spring context chosen by
 * the default locale, which useTestContext sets before any test. The recording services append
 * name@thread to the static STARTS list, and names() strips the thread part so tests can compare
 * start order. The first test runs Server.main and reads the sequence. The second swaps the
 * holder's parallel batches for a set that repeats a name, then restores them in finally so the
 * context keeps its configured batches. The router test builds a ChannelExecutorRouter by hand and
 * resolves executors by message type, by path and by explicit configuration.
 */
package sacred.alliance.magic.core.server;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import sacred.alliance.magic.channel.ChannelEvent;
import sacred.alliance.magic.channel.ChannelExecutorRouter;
import sacred.alliance.magic.channel.http.annotation.RequestMapping;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.Service;
import sacred.alliance.magic.core.action.ActionContext;
import sacred.alliance.magic.core.action.ActionSupport;
import sacred.alliance.magic.core.action.DefaultActionFactory;
import sacred.alliance.magic.core.executor.Executor;
import sacred.alliance.magic.core.executor.SyncExecutor;
import sacred.alliance.magic.core.executor.annotation.ExecutorMapping;
import sacred.alliance.magic.core.spring.SpringContext;
import sacred.alliance.magic.example.message.EchoReqMessage;
import sacred.alliance.magic.example.message.EchoRespMessage;

/**
 * Server and the router's annotations, on the Spring context of test resource servertest/.
 */
public class ServerTest {

	/**
	 * Static so services not created by the test can record into it; synchronized because servers
	 * start on other threads.
	 */
	static final List<String> STARTS = Collections.synchronizedList(new ArrayList<String>());

	/** Records "name@thread" when started. */
	public static class RecordingService implements Service {
		private final String name;

		public RecordingService(String name) {
			this.name = name;
		}

		public void start() {
			// The thread name shows which services ran on the calling thread.
			STARTS.add(name + "@" + Thread.currentThread().getName());
		}

		public void stop() {
		}

		public void setArgs(Object args) {
		}
	}

	/**
	 * Names only an executor bean, so the router must find this action by its message type.
	 */
	@ExecutorMapping(name = "mappedExecutor")
	public static class MappedAction extends ActionSupport<EchoReqMessage> {
		public Message execute(ActionContext context, EchoReqMessage message) {
			return null;
		}
	}

	/**
	 * Carries both a path and an executor name, so an event keyed /echo reaches mappedExecutor.
	 */
	@RequestMapping(path = "/echo")
	@ExecutorMapping(name = "mappedExecutor")
	public static class PathAction extends ActionSupport<EchoRespMessage> {
		public Message execute(ActionContext context, EchoRespMessage message) {
			return null;
		}
	}

	@BeforeClass
	public static void useTestContext() {
		// SpringContext reads the "config" bundle: this locale picks config_servertest.properties
		Locale.setDefault(new Locale("servertest"));
	}

	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (String s : STARTS) {
			// Keeps the text before '@', so "initB@main" gives "initB".
			names.add(s.substring(0, s.indexOf('@')));
		}
		return names;
	}

	@Test
	public void startRunsInitServicesBatchesServersOnOwnThreadsThenStartedServices() throws Exception {
		STARTS.clear();
		String main = Thread.currentThread().getName();
		// Expected sequence: serial init services on the calling thread, then two parallel batches
		// in order, then two servers on their own threads, then the started service last, eight in
		// all.
		Server.main(new String[] { "300" });
		List<String> names = names();
		// batch1a and batch1b share a batch but are still expected in this order.
		assertEquals(Arrays.asList("initB", "initA", "batch1a", "batch1b", "batch2"), names.subList(0, 5));
		assertTrue(names.containsAll(Arrays.asList("server1", "server2")));
		assertEquals("started", names.get(7));
		assertEquals(8, names.size());
		assertTrue(STARTS.get(0).endsWith("@" + main));
		// Positions 5 and 6 hold server1 and server2 in either order; neither may have run on the
		// calling thread.
		for (String s : STARTS.subList(5, 7)) {
			assertFalse("server entries start on their own thread", s.endsWith("@" + main));
		}
		HookHolder hooks = (HookHolder) SpringContext.getInstance().getApplicationContext().getBean("hookHolder");
		// removeShutdownHook returns true only for a hook that was registered, and removing it
		// also keeps the hook from running at JVM exit.
		assertTrue("the hook was registered", Runtime.getRuntime().removeShutdownHook(hooks.getHookList().get(0)));
	}

	@Test
	public void nameRepeatedAcrossBatchesStopsTheStart() {
		ServerHolder holder = (ServerHolder) SpringContext.getInstance().getApplicationContext().getBean("serverHolder");
		List<Map<String, Service>> batches = holder.getInitParallelServices();
		try {
			Map<String, Service> again = new HashMap<String, Service>();
			again.put("batch1a", new RecordingService("batch1a"));
			// The second batch repeats batch1a from the first, which is expected to stop the start
			// after the serial init services.
			holder.setInitParallelServices(Arrays.asList(batches.get(0), again));
			STARTS.clear();
			new Server().start(new String[] { "0" });
			assertEquals("only the serial init services ran", Arrays.asList("initB", "initA"), names());
		} finally {
			holder.setInitParallelServices(batches);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void routerTakesExecutorMappingBeansFromSpringAndRequestMappingPaths() {
		DefaultActionFactory factory = new DefaultActionFactory();
		factory.setActionClassSet(new java.util.HashSet(Arrays.asList(MappedAction.class, PathAction.class)));
		factory.init();
		ChannelExecutorRouter router = new ChannelExecutorRouter();
		router.setActionFactory(factory);
		SyncExecutor<ChannelEvent> configured = new SyncExecutor<ChannelEvent>();
		Map<String, Executor<ChannelEvent>> map = new LinkedHashMap<String, Executor<ChannelEvent>>();
		// "102" is EchoRespMessage's command id, so this entry is expected to override
		// PathAction's executor mapping for events that carry no path.
		map.put("102", configured);
		router.setExecutorMap(map);
		router.setDefaultExecutor(new SyncExecutor<ChannelEvent>());
		router.start();

		Object mapped = SpringContext.getInstance().getApplicationContext().getBean("mappedExecutor");
		// Resolved through MappedAction's ExecutorMapping to the Spring bean of that name.
		assertSame(mapped, router.route(new ChannelEvent(null, new EchoReqMessage())));
		ChannelEvent byPath = new ChannelEvent(null, new EchoRespMessage());
		byPath.setEventKey("/echo");
		// The event key /echo matches PathAction's RequestMapping path.
		assertSame(mapped, router.route(byPath));
		// Without the path, the executorMap entry for command 102 is chosen even though PathAction
		// names mappedExecutor.
		assertSame("configuration wins", configured, router.route(new ChannelEvent(null, new EchoRespMessage())));
	}
}
