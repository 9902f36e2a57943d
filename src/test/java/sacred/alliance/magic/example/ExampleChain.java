/*
 * Assembles the example application's parts without Spring, so tests can run transports against
 * the echo action. mapping() scans the example package for message types, and each parser gets a
 * fresh mapping and a ProtoBuffer codec. wire() builds an action factory from the same package and
 * a processor with a simple filter chain. route() then joins processor, executor, router and
 * handler, starting the executor and making it the router's default before the router starts.
 * freePort and startOnItsThread help tests that need a listening port.
 */
package sacred.alliance.magic.example;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.project.protobuf.codec.ProtoBuffer;

import sacred.alliance.magic.channel.ChannelEvent;
import sacred.alliance.magic.channel.ChannelExecutorRouter;
import sacred.alliance.magic.channel.DefaultChannelHandler;
import sacred.alliance.magic.channel.DefaultRequestProcessor;
import sacred.alliance.magic.codec.impl.AutoLoadMessageMapping;
import sacred.alliance.magic.codec.impl.bytes.BytesMessageParser;
import sacred.alliance.magic.codec.impl.bytes.IoBufferMessageParser;
import sacred.alliance.magic.core.action.AutoLoadActionFactory;
import sacred.alliance.magic.core.executor.AbstractExecutor;
import sacred.alliance.magic.core.executor.Executor;
import sacred.alliance.magic.core.executor.SyncExecutor;
import sacred.alliance.magic.core.filter.SimpleFilterChainFactory;

/**
 * Test helper: the example application joined as the program joins it, by hand.
 */
public class ExampleChain {

	/**
	 * Package scanned both for message classes and for actions.
	 */
	public static final String PACKAGE = "sacred.alliance.magic.example";

	public static AutoLoadMessageMapping mapping() throws Exception {
		AutoLoadMessageMapping mapping = new AutoLoadMessageMapping();
		mapping.setPkgList(Collections.singletonList(PACKAGE));
		// init runs after the package list is set and before the mapping goes to a parser.
		mapping.init();
		return mapping;
	}

	public static BytesMessageParser bytesParser() throws Exception {
		BytesMessageParser parser = new BytesMessageParser();
		parser.setMapping(mapping());
		parser.setProtoBuffer(new ProtoBuffer<DataInput, DataOutput>());
		return parser;
	}

	public static IoBufferMessageParser ioBufferParser() throws Exception {
		IoBufferMessageParser parser = new IoBufferMessageParser();
		parser.setMapping(mapping());
		parser.setProtoBuffer(new ProtoBuffer<DataInput, DataOutput>());
		return parser;
	}

	/** Wires handler → started router → executor → DefaultRequestProcessor → example actions. */
	public static <H extends DefaultChannelHandler> H wire(H handler, AbstractExecutor<ChannelEvent> executor) {
		AutoLoadActionFactory factory = new AutoLoadActionFactory();
		factory.setPkgList(Collections.singletonList(PACKAGE));
		// init after setPkgList; the factory finds actions such as EchoAction in the package.
		factory.init();
		DefaultRequestProcessor processor = new DefaultRequestProcessor();
		processor.setActionFactory(factory);
		processor.setFilterChainFactory(new SimpleFilterChainFactory());
		return route(handler, executor, processor);
	}

	/** Wires handler → started router (executor as default) → started executor → processor. */
	public static <H extends DefaultChannelHandler> H route(H handler, AbstractExecutor<ChannelEvent> executor,
			DefaultRequestProcessor processor) {
		// The executor is given its processor and started before any router can hand it an event.
		executor.setProcessor(processor);
		executor.start();
		ChannelExecutorRouter router = new ChannelExecutorRouter();
		router.setDefaultExecutor(executor);
		// An empty map, so every event falls through to the default executor.
		router.setExecutorMap(new LinkedHashMap<String, Executor<ChannelEvent>>());
		router.start();
		handler.setRouter(router);
		return handler;
	}

	public static DefaultChannelHandler wire() {
		// The plain default: a new DefaultChannelHandler over a SyncExecutor.
		return wire(new DefaultChannelHandler(), new SyncExecutor<ChannelEvent>());
	}

	/** A port nothing listens on at the moment, on 127.0.0.1. */
	public static int freePort() throws Exception {
		// Port 0 lets the system pick a free port on loopback; closing the socket releases it for
		// the caller.
		java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Starts a service whose start blocks on a thread of its own; returns once port accepts. */
	public static void startOnItsThread(final sacred.alliance.magic.core.Service service, int port) throws Exception {
		// service.start may block, so it runs on a fresh thread while this method probes the port.
		new Thread(new Runnable() {
			public void run() {
				service.start();
			}
		}).start();
		// Up to 100 connect attempts 100 ms apart, about 10 seconds in all; the first successful
		// connect returns.
		for (int i = 0; i < 100; i++) {
			try {
				new java.net.Socket("127.0.0.1", port).close();
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		// Reached only when none of the 100 attempts connected.
		throw new IllegalStateException(service + " did not start");
	}
}
