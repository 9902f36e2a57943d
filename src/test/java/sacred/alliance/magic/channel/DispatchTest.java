/*
 * Drives messages through the dispatch path end to end. A DefaultChannelHandler is wired by
 * ExampleChain.route with a SyncExecutor, a DefaultRequestProcessor, a filter chain and an action
 * factory, and a RecordingSession catches the replies. The tests check the echo reply, the order
 * the filters run in, that a filter can stop a request, the match-fail fallback of
 * AutoLoadActionFactory, and the router's key mapping, default executor and refusals.
 */
package sacred.alliance.magic.channel;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.project.protobuf.codec.ProtoBuffer;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.action.Action;
import sacred.alliance.magic.core.action.ActionContext;
import sacred.alliance.magic.core.action.ActionSupport;
import sacred.alliance.magic.core.action.AutoLoadActionFactory;
import sacred.alliance.magic.core.action.DefaultActionFactory;
import sacred.alliance.magic.core.executor.Executor;
import sacred.alliance.magic.core.executor.SyncExecutor;
import sacred.alliance.magic.core.filter.ApplicationFilterChain;
import sacred.alliance.magic.core.filter.Filter;
import sacred.alliance.magic.core.filter.FilterChain;
import sacred.alliance.magic.core.filter.FilterChainFactory;
import sacred.alliance.magic.core.filter.SimpleFilterChainFactory;
import sacred.alliance.magic.example.ExampleChain;
import sacred.alliance.magic.example.action.EchoAction;
import sacred.alliance.magic.example.message.EchoReqMessage;
import sacred.alliance.magic.example.message.EchoRespMessage;
import sacred.alliance.magic.filter.impl.LogMessageFilter;

public class DispatchTest {

	/** A session that keeps what is written to it. */
	public static class RecordingSession extends EmptyChannelSession {
		/**
		 * A blocking queue, so a test can poll with a timeout and still see a reply written from
		 * another thread.
		 */
		public final BlockingQueue<Object> written = new LinkedBlockingQueue<Object>();

		@Override
		public void write(Object message) {
			written.add(message);
		}
	}

	/** A filter that records its name and passes the call on unless told to stop. */
	static class NamedFilter implements Filter {
		final String name;
		final List<String> log;
		final boolean pass;

		NamedFilter(String name, List<String> log, boolean pass) {
			this.name = name;
			this.log = log;
			this.pass = pass;
		}

		public void init() {
		}

		public void doFilter(ActionContext context, FilterChain chain) throws Exception {
			log.add(name);
			// When pass is false the chain stops here: later filters and the action never run, so
			// no reply is written.
			if (pass) {
				chain.doFilter(context);
			}
		}

		public void destroy() {
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void messageGoesThroughRouterExecutorFiltersAndActionToSessionWrite() throws Exception {
		DefaultActionFactory factory = new DefaultActionFactory();
		factory.setActionClassSet(new HashSet(Arrays.asList(EchoAction.class)));
		factory.init();
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		SimpleFilterChainFactory chains = new SimpleFilterChainFactory();
		LogMessageFilter logFilter = new LogMessageFilter();
		logFilter.setProtoBuffer(new ProtoBuffer());
		// LogMessageFilter sits between the named filters and adds nothing to log, so the log
		// reads first, second only if the chain runs in list order.
		chains.setFilterList(Arrays.<Filter>asList(new NamedFilter("first", log, true), logFilter, new NamedFilter("second", log, true)));
		DefaultRequestProcessor processor = new DefaultRequestProcessor();
		processor.setActionFactory(factory);
		processor.setFilterChainFactory(chains);

		DefaultChannelHandler handler = ExampleChain.route(new DefaultChannelHandler(), new SyncExecutor<ChannelEvent>(), processor);
		RecordingSession session = new RecordingSession();
		// The reply is read from the session's queue rather than from a return value, because the
		// handler answers through session.write.
		handler.messageReceived(session, new EchoReqMessage("hi", 1));

		EchoRespMessage resp = (EchoRespMessage) session.written.poll(5, TimeUnit.SECONDS);
		assertEquals("echo:hi", resp.getText());
		assertEquals(2, resp.getNumber());
		assertEquals(Arrays.asList("first", "second"), log);

		// a filter that does not pass the call on stops the action and nothing is written
		chains.setFilterList(Arrays.<Filter>asList(new NamedFilter("stop", log, false)));
		handler.messageReceived(session, new EchoReqMessage("hi", 1));
		assertNull(session.written.poll(200, TimeUnit.MILLISECONDS));
		// This relies on the request having run on the test thread, since ActionContext holds one
		// object per thread.
		assertNull("the context is cleared after each request", ActionContext.getContext().getMessage());
	}

	@Test
	public void autoLoadFactoryFindsActionsAndFallsBackToMatchFailAction() throws Exception {
		AutoLoadActionFactory factory = new AutoLoadActionFactory();
		// Scanning this package must register EchoAction under command id "101".
		factory.setPkgList(Collections.singletonList("sacred.alliance.magic.example"));
		factory.init();
		assertTrue(factory.getAction("101") instanceof EchoAction);
		assertNull("no match-fail action set", factory.getAction("999"));
		// Answers any unmatched command with "unknown:" and its id, so the reply shows which
		// command fell through.
		Action matchFail = new ActionSupport<Message>() {
			@Override
			public Message execute(ActionContext actionContext, Message message) {
				return new EchoRespMessage("unknown:" + message.getCommandId(), 0);
			}
		};
		factory.setMatchFailAction(matchFail);

		final List<String> log = new ArrayList<String>();
		DefaultRequestProcessor processor = new DefaultRequestProcessor();
		processor.setActionFactory(factory);
		// a user's own factory of ApplicationFilterChain
		processor.setFilterChainFactory(new FilterChainFactory() {
			public FilterChain createFilterChain() {
				ApplicationFilterChain chain = new ApplicationFilterChain();
				chain.addFilter(new NamedFilter("a", log, true));
				chain.addFilter(new NamedFilter("b", log, true));
				return chain;
			}
		});
		DefaultChannelHandler handler = ExampleChain.route(new DefaultChannelHandler(), new SyncExecutor<ChannelEvent>(), processor);
		RecordingSession session = new RecordingSession();
		// A bare Message with id 999 has no action, so it goes to matchFail.
		Message unknown = new Message();
		unknown.setCommandId((short) 999);
		handler.messageReceived(session, unknown);
		handler.messageReceived(session, new EchoReqMessage("x", 5));
		// poll without a timeout relies on both replies having been written before messageReceived
		// returned.
		assertEquals("unknown:999", ((EchoRespMessage) session.written.poll()).getText());
		assertEquals("echo:x", ((EchoRespMessage) session.written.poll()).getText());
		// Each message runs a and then b, so two messages leave a, b, a, b.
		assertEquals(Arrays.asList("a", "b", "a", "b"), log);
	}

	@Test
	public void routerUsesConfiguredKeysDefaultExecutorAndRefusesDuplicatesAndUnstartedUse() {
		SyncExecutor<ChannelEvent> defaultExecutor = new SyncExecutor<ChannelEvent>();
		SyncExecutor<ChannelEvent> echoExecutor = new SyncExecutor<ChannelEvent>();
		ChannelExecutorRouter router = new ChannelExecutorRouter();
		router.setDefaultExecutor(defaultExecutor);
		Map<String, Executor<ChannelEvent>> map = new LinkedHashMap<String, Executor<ChannelEvent>>();
		// A key lists command ids joined by commas, and each id maps to the executor.
		map.put("101,102", echoExecutor);
		router.setExecutorMap(map);
		ChannelEvent event = new ChannelEvent(null, new EchoReqMessage());
		// Calling route before start must throw a RuntimeException.
		try {
			router.route(event);
			fail("route before start");
		} catch (RuntimeException expected) {
		}
		router.start();
		assertSame(echoExecutor, router.route(event));
		// The reply message's id is in the same key, so it routes to the same executor.
		assertSame(echoExecutor, router.route(new ChannelEvent(null, new EchoRespMessage())));
		Message other = new Message();
		other.setCommandId((short) 300);
		// 300 is in no key, so the default executor is used.
		assertSame(defaultExecutor, router.route(new ChannelEvent(null, other)));
		event.setEventKey("300");
		assertSame("the event key wins over the message", defaultExecutor, router.route(event));

		// 101 now appears under two keys, so start on a new router must fail and name 101.
		map.put("103,101", defaultExecutor);
		ChannelExecutorRouter duplicate = new ChannelExecutorRouter();
		duplicate.setExecutorMap(map);
		try {
			duplicate.start();
			fail("101 twice");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("101"));
		}
	}
}
