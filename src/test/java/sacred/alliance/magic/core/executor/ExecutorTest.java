/*
 * Drives each executor kind through one recording processor and checks ordering, concurrency and
 * dropping rules from what that processor recorded. Every test builds an executor and passes it to
 * started, which sets the processor, starts the executor and submits the entries; the test then
 * polls ran through waitFor before asserting. Entries ending in wait park on the one-shot gate, so
 * later entries pile up behind them until the test calls countDown. The running and maxRunning
 * counters measure peak concurrency. The static IGNORED list collects entries reported through the
 * ignore callbacks, so tests that read it clear it first.
 */
package sacred.alliance.magic.core.executor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetlang.channels.MemoryChannel;
import org.jetlang.fibers.ThreadFiber;
import org.junit.Test;

import sacred.alliance.magic.channel.RequestProcessor;
import sacred.alliance.magic.core.Callback;

/**
 * Entries are strings "key:value"; the processor records the values it ran.
 */
public class ExecutorTest {

	/**
	 * Static because KeySupport and Notify are handed to executors as classes and have no test
	 * instance to reach; it outlives each test, hence the clear() calls before use.
	 */
	static final List<String> IGNORED = Collections.synchronizedList(new ArrayList<String>());

	final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * One-shot latch shared by every wait entry in a test; the 5-second await timeout bounds a
	 * test that never opens it.
	 */
	final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * running counts entries currently inside executeRequest; maxRunning keeps the highest value
	 * seen, so two overlapping entries push it to 2.
	 */
	final AtomicInteger running = new AtomicInteger();
	final AtomicInteger maxRunning = new AtomicInteger();

	/**
	 * Returns the text before the first colon, so "a:wait" gives "a"; with no colon, indexOf
	 * returns -1 and substring throws.
	 */
	static String key(String entry) {
		return entry.substring(0, entry.indexOf(':'));
	}

	/** Runs an entry; "wait" entries hold until the gate opens, "fail" entries throw. */
	RequestProcessor<String> processor = new RequestProcessor<String>() {
		public void executeRequest(String entry) throws Exception {
			// Incrementing and folding into the maximum atomically keeps the peak exact even when
			// entries start at the same moment.
			maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				if (entry.endsWith("wait")) {
					gate.await(5, TimeUnit.SECONDS);
				}
				// A short sleep widens each run, so overlapping entries show up in maxRunning.
				Thread.sleep(5);
				// Thrown after the sleep but before ran.add, so a failing entry never appears in
				// ran yet still passes through the finally block.
				if (entry.endsWith("fail")) {
					throw new IllegalStateException(entry);
				}
				ran.add(entry);
			} finally {
				// In finally, so a failing entry still lowers the running count.
				running.decrementAndGet();
			}
		}
	};

	/**
	 * One class serves as both monomer-safe and key-ordered support: the key is the text before
	 * the colon, entries containing "refuse" are rejected, and ignored entries go to IGNORED.
	 */
	public static class KeySupport implements MonomerSafeSupport<String>, KeyOrderedSupport<String> {
		public String getKey(String entry) {
			return key(entry);
		}

		public void ignoreNotify(String entry) {
			IGNORED.add(entry);
		}

		public boolean accept(String entry) {
			return !entry.contains("refuse");
		}
	}

	public static class Notify implements BusyIgnoreNotify<String> {
		public void ignoreNotify(String entry) {
			IGNORED.add(entry);
		}
	}

	/**
	 * Polls every 10 ms for up to 500 rounds, about 5 s, until ran holds count entries, then
	 * sleeps 50 ms more so that entries which should not run get a chance to show up.
	 */
	void waitFor(int count) throws InterruptedException {
		for (int i = 0; i < 500 && ran.size() < count; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
	}

	<E extends AbstractExecutor<String>> E started(E executor, String... entries) throws Exception {
		// Processor set, then start, then submission: every test relies on this order.
		executor.setProcessor(processor);
		executor.start();
		for (String entry : entries) {
			executor.execute(entry);
		}
		return executor;
	}

	@Test
	public void pooledExecutorRunsEntriesWithCallbackAndFinallyCallback() throws Exception {
		final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());
		PooledExecutor<String> executor = new PooledExecutor<String>();
		executor.setCallback(new Callback<String>() {
			public void callback(String result) {
				callbacks.add("ok " + result);
			}
		});
		executor.setFinallyCallback(new Callback<String>() {
			public void callback(String result) {
				callbacks.add("finally " + result);
			}
		});
		// The dispatcher thread is found by this name further down.
		executor.setThreadName("pooled-dispatcher");
		// b:fail throws inside the processor; the assertions expect its finally callback but no
		// success callback.
		started(executor, "a:1", "b:fail");
		waitFor(1);
		assertEquals(Arrays.asList("a:1"), ran);
		assertTrue(callbacks.containsAll(Arrays.asList("ok a:1", "finally a:1", "finally b:fail")));
		assertFalse(callbacks.contains("ok b:fail"));
		executor.stop();
		assertFalse(executor.isRunning());
		// Any thread still named pooled-dispatcher after stop must end within one second.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("pooled-dispatcher")) {
				t.join(1000);
				assertFalse("the dispatcher waiting on its empty queue ends", t.isAlive());
			}
		}
		// Start, stop and start in quick succession; after 200 ms exactly one dispatcher thread
		// may be left.
		executor.start();
		executor.stop();
		executor.start();
		Thread.sleep(200);
		int dispatchers = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			dispatchers += t.getName().equals("pooled-dispatcher") ? 1 : 0;
		}
		assertEquals("a restart leaves one dispatcher", 1, dispatchers);
		executor.stop();
	}

	@Test
	public void keyOrderedExecutorKeepsKeyOrderAndNotifiesRefusedEntries() throws Exception {
		IGNORED.clear();
		KeyOrderedExecutor<String> executor = new KeyOrderedExecutor<String>();
		executor.setKeyOrderedSupport(new KeySupport());
		// a:wait holds key a, so a:2, a:refuse, a:3 and a:4 queue behind it while b:1 runs under
		// its own key; accept rejects a:refuse, which is reported through ignoreNotify.
		started(executor, "a:wait", "a:2", "a:refuse", "a:3", "a:4", "b:1");
		Thread.sleep(100);
		gate.countDown();
		waitFor(5);
		// b:1 may finish at any point, so it is removed before the order of key a is compared.
		List<String> a = new ArrayList<String>(ran);
		a.remove("b:1");
		assertEquals(Arrays.asList("a:wait", "a:2", "a:3", "a:4"), a);
		assertEquals(Arrays.asList("a:refuse"), IGNORED);
	}

	@Test
	public void keyOrderedExExecutorDropsWhatItDoesNotCumulate() throws Exception {
		KeyOrderedExExecutor<String> executor = new KeyOrderedExExecutor<String>() {
			public String getKey(String entry) {
				return key(entry);
			}

			// While a:wait holds key a, a:dropped is refused for cumulation and a:more is
			// accepted, so only a:wait and a:more run.
			public boolean acceptCumulate(String entry) {
				return entry.contains("more");
			}
		};
		started(executor, "a:wait", "a:dropped", "a:more");
		Thread.sleep(100);
		gate.countDown();
		waitFor(2);
		assertEquals(Arrays.asList("a:wait", "a:more"), ran);
	}

	@Test
	public void keyOrderedLastExecutorRunsOnlyNewestPendingEntryOfAKey() throws Exception {
		KeyOrderedLastExecutor<String> executor = new KeyOrderedLastExecutor<String>() {
			public String getKey(String entry) {
				return key(entry);
			}
		};
		// a:wait is submitted alone and given 300 ms to start, so the next three entries all
		// arrive while key a is busy; only the newest, a:4, is expected to run.
		started(executor, "a:wait");
		Thread.sleep(300);
		for (String entry : new String[] { "a:2", "a:3", "a:4" }) {
			executor.execute(entry);
		}
		Thread.sleep(100);
		gate.countDown();
		waitFor(2);
		assertEquals(Arrays.asList("a:wait", "a:4"), ran);
	}

	@Test
	public void monomerSafedExecutorRunsOneAtATimePerKeyAndBusyIgnoreNotifies() throws Exception {
		MonomerSafedExecutor<String> executor = new MonomerSafedExecutor<String>();
		executor.setMonomerSafeSupportClass(KeySupport.class);
		started(executor, "a:1", "a:2", "a:3", "a:4");
		waitFor(4);
		assertEquals(Arrays.asList("a:1", "a:2", "a:3", "a:4"), ran);
		// All four entries share key a, so a peak of one concurrent run shows they never
		// overlapped.
		assertEquals(1, maxRunning.get());

		IGNORED.clear();
		ran.clear();
		MonomerSafedExecutor<String> busyIgnore = new MonomerSafedExecutor<String>();
		busyIgnore.setMonomerSafeSupportClass(KeySupport.class);
		// With busy-ignore on, b:busy arrives while b:wait still holds key b and goes to Notify
		// instead of running; c:1 has its own key and runs.
		busyIgnore.setBusyIgnore(true);
		busyIgnore.setBusyIgnoreNotifyClass(Notify.class);
		started(busyIgnore, "b:wait", "b:busy", "c:1");
		Thread.sleep(100);
		gate.countDown();
		waitFor(2);
		assertTrue(ran.containsAll(Arrays.asList("b:wait", "c:1")));
		assertEquals(Arrays.asList("b:busy"), IGNORED);
	}

	@Test
	public void jetlangExecutorsRunPublishedEntriesOnTheirFiber() throws Exception {
		JetlangExecutor<String> executor = new JetlangExecutor<String>();
		// This executor gets an explicit ThreadFiber; the pooled one below gets only a channel.
		executor.setInChannel(new MemoryChannel<String>());
		executor.setFiber(new ThreadFiber());
		started(executor, "a:1", "a:2");
		JetlangPoolFiberExecutor<String> pooled = new JetlangPoolFiberExecutor<String>();
		pooled.setInChannel(new MemoryChannel<String>());
		started(pooled, "b:1", "b:2");
		waitFor(4);
		assertTrue(ran.containsAll(Arrays.asList("a:1", "a:2", "b:1", "b:2")));
		// Order is checked only within one executor, because the two run side by side.
		assertTrue(ran.indexOf("a:1") < ran.indexOf("a:2"));
		executor.stop();
		pooled.stop();
	}
}
