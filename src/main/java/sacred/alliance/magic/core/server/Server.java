/*
 * Boots the application from the Spring bean "serverHolder". Init services start one by one, then
 * the parallel groups, then every server-map entry on its own thread. After a pause it registers
 * the shutdown hooks from "hookHolder" and starts the "started" services on the calling thread. A
 * failed parallel-group check stops the sequence before any server is launched.
 */
package sacred.alliance.magic.core.server;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Service;
import sacred.alliance.magic.core.spring.SpringContext;

/**
 * 服务器自动加载
 */
public class Server {
	private static final Logger logger = LoggerFactory.getLogger(Server.class);

	/**
	 * Pause in milliseconds after the server threads are launched; args[0] overrides it.
	 */
	private static final int DEFAULT_SLEEP_TIME = 1000;

	private boolean startParallelServices(final ServerHolder holder) {
		List<Map<String, Service>> initParallelServices = holder.getInitParallelServices();
		// Having no parallel groups counts as success.
		if (null == initParallelServices || 0 == initParallelServices.size()) {
			return true;
		}
		boolean pass = true;
		Set<String> serviceKey = new HashSet<String>();
		for (Map<String, Service> serviceMap : initParallelServices) {
			if (isEmpty(serviceMap)) {
				continue;
			}
			// Every name is checked across all groups before any service starts, so one duplicate
			// cancels the whole parallel phase.
			for (String key : serviceMap.keySet()) {
				if (serviceKey.contains(key)) {
					logger.error("parallelServices config error,multiple config for service:" + key);
					pass = false;
				}
				serviceKey.add(key);
			}
		}
		if (!pass) {
			return false;
		}
		// With one worker thread, the services in a group run one at a time in map order; the
		// latch makes the caller wait for the whole group before starting the next.
		ExecutorService pool = Executors.newFixedThreadPool(1);
		for (Map<String, Service> serviceMap : initParallelServices) {
			if (isEmpty(serviceMap)) {
				continue;
			}
			CountDownLatch count = new CountDownLatch(serviceMap.size());
			Iterator<Map.Entry<String, Service>> it = serviceMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Service> entry = it.next();
				ParallelExecute pe = new ParallelExecute(count, entry.getValue(), entry.getKey());
				pool.execute(pe);
			}
			try {
				// An interrupted wait is logged and the next group still starts.
				count.await();
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		pool.shutdownNow();
		return true;
	}

	private boolean isEmpty(Map map){
		return null == map || 0 == map.size();
	}

	private boolean startSerialServices(ServerHolder holder) {
		// The map must be non-null, and an exception from a service start propagates out of
		// Server.start, since nothing here catches it.
		Map<String, Service> initMap = holder.getInitServiceMap();
		// 按顺序逐个初始化
		Iterator<Map.Entry<String, Service>> initIt = initMap.entrySet().iterator();
		while (initIt.hasNext()) {
			Map.Entry<String, Service> entry = initIt.next();
			long start = System.currentTimeMillis();
			entry.getValue().start();
			long end = System.currentTimeMillis();
			logger.info("init res: " + entry.getKey() + " success,time=" + (end - start));
		}
		return true;
	}

	public void start(final String[] args) {
		logger.info("begin to start the server!");
		long startTime = System.currentTimeMillis();
		SpringContext appContext = SpringContext.getInstance();
		final ServerHolder holder = (ServerHolder) appContext.getApplicationContext().getBean("serverHolder");
		Map<String, Service> map = holder.getServerMap();
		// Without a server map nothing is started, not even the init services.
		if (null == map || 0 == map.size()) {
			logger.error("not config the ServerHolder,start failure!");
			return;
		}

		logger.info("start to init the res services");
		if (!startSerialServices(holder)) {
			logger.error("startSerialServices error");
			return;
		}
		if (!startParallelServices(holder)) {
			logger.error("startParallelServices error");
			return;
		}
		logger.info("init the res services success ");

		System.gc();

		Iterator<Map.Entry<String, Service>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry<String, Service> entry = iter.next();
			logger.info(entry.getKey() + " begin to start");
			final Service service = entry.getValue();
			service.setArgs(args);
			// Each server gets its own thread because its start may block while serving; a failure
			// ends the JVM with status 1.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						service.start();
					} catch (Exception ex) {
						logger.error(entry.getKey() + " start failure,system shutdown", ex);
						System.exit(1);
					}
				}
			}).start();
		}

		try {
			// Example: "Server 5000" sleeps 5000 ms; a non-numeric value keeps 1000, and 0 or less
			// skips the pause. The same args also went to each server through setArgs.
			long s = DEFAULT_SLEEP_TIME;
			if (null != args && args.length > 0) {
				try {
					s = Integer.parseInt(args[0]);
				} catch (Exception ex) {
				}
			}
			if (s > 0) {
				Thread.sleep(s);
			}
		} catch (Exception e) {
		}

		HookHolder hookHolder = (HookHolder) appContext.getApplicationContext().getBean("hookHolder");
		Iterator<Thread> itHook = hookHolder.getHookList().iterator();
		while (itHook.hasNext()) {
			Runtime.getRuntime().addShutdownHook(itHook.next());
		}

		// Started services run on this thread in map order, after the hooks are in place.
		Map<String, Service> startedMap = holder.getStartedServiceMap();
		logger.info("begin to start the started services");
		Iterator<Map.Entry<String, Service>> startedIt = startedMap.entrySet().iterator();
		while (startedIt.hasNext()) {
			Map.Entry<String, Service> entry = startedIt.next();
			entry.getValue().start();
		}
		logger.info("start the started services success");

		logger.info("server start success ! use time=" + (System.currentTimeMillis() - startTime));
	}

	/**
	 * main方法所在类Server; 其它服务均以implements Service方式来进行启动
	 */
	public static void main(String[] args) {
		new Server().start(args);
	}
}
