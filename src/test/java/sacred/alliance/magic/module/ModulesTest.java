/*
 * Exercises several support modules with real timing: the expiring cache, both delay queues, the
 * queue center in front of a pooled executor, the sheet and text-file language handlers, the
 * monitor print manager and a fiber-backed actor. Most tests sleep for fixed intervals and then
 * assert, so each sleep is sized against the delays it configures. Changing one means rechecking
 * the other. The i18n tests first write their input to temporary files: an .xls built by
 * workbook(), or text files in a temporary directory.
 */
package sacred.alliance.magic.module;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.jetlang.channels.MemoryChannel;
import org.jetlang.fibers.ThreadFiber;
import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

import sacred.alliance.magic.actor.AbstractActor;
import sacred.alliance.magic.channel.RequestProcessor;
import sacred.alliance.magic.core.executor.PooledExecutor;
import sacred.alliance.magic.module.cache.CacheEvent;
import sacred.alliance.magic.module.cache.CacheListener;
import sacred.alliance.magic.module.cache.SimpleCache;
import sacred.alliance.magic.module.concurrent.AbstractDelayQueue;
import sacred.alliance.magic.module.concurrent.DelayQueueListener;
import sacred.alliance.magic.module.concurrent.PoolDelayQueue;
import sacred.alliance.magic.module.concurrent.SingleThreadDelayQueue;
import sacred.alliance.magic.module.i18n.DefaultLanguageHandler;
import sacred.alliance.magic.module.i18n.LanguageManager;
import sacred.alliance.magic.module.i18n.LanguageSwitcherHandler;
import sacred.alliance.magic.module.queue.AbstractQueueCenter;
import sacred.alliance.magic.monitor.MonitorPrint;
import sacred.alliance.magic.monitor.MonitorPrintManager;

public class ModulesTest {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void simpleCacheExpiresIdleEntriesAndGetPushesExpiryBack() throws Exception {
		SimpleCache<String, String> cache = new SimpleCache<String, String>();
		final List<String> removed = Collections.synchronizedList(new ArrayList<String>());
		cache.addCacheListener(new CacheListener() {
			public void entryAdded(CacheEvent e) {
			}

			public void entryRemoved(CacheEvent e) {
				removed.add(e.getKey() + "=" + e.getValue());
			}

			public void entryUpdated(CacheEvent e) {
			}

			public void entryAccessed(CacheEvent e) {
			}

			public void entryExpired(CacheEvent e) {
			}

			public void entryCleared(CacheEvent e) {
			}
		});
		cache.start();
		// All three entries start with a 1000 ms lifetime.
		cache.put("idle", "a", 1000, TimeUnit.MILLISECONDS);
		cache.put("used", "b", 1000, TimeUnit.MILLISECONDS);
		cache.putQuiet("quiet", "c", 1000, TimeUnit.MILLISECONDS);
		// A second putQuiet on quiet replaces the value with c2 but, as the later assertions show,
		// keeps the original 1000 ms expiry rather than taking 5 s.
		cache.putQuiet("quiet", "c2", 5, TimeUnit.SECONDS);
		assertEquals("putQuiet on a present key keeps its expiry", "c2", cache.getQuiet("quiet"));
		Thread.sleep(600);
		// At about 600 ms, get on used pushes its expiry back; getQuiet on quiet does not.
		assertEquals("b", cache.get("used"));
		assertEquals("c2", cache.getQuiet("quiet"));
		Thread.sleep(600);
		// At about 1200 ms, idle and quiet are past their 1000 ms; used, refreshed at 600 ms, is
		// still there.
		assertNull(cache.getQuiet("idle"));
		assertNull(cache.getQuiet("quiet"));
		assertEquals("b", cache.getQuiet("used"));
		Thread.sleep(700);
		// At about 1900 ms, more than 1000 ms after the get at 600 ms, used has expired too.
		assertFalse(cache.isExist("used"));
		cache.put("gone", "d");
		// removeQuiet removes without notifying, so gone=d never reaches the listener; the three
		// expired entries are reported through entryRemoved.
		cache.removeQuiet("gone");
		assertTrue(removed.containsAll(Arrays.asList("idle=a", "used=b", "quiet=c2")));
		assertFalse(removed.contains("gone=d"));
	}

	/**
	 * Shared by both queue kinds. It puts late at 600 ms, soon at 200 ms and default with the
	 * queue's own delay, then returns the values in the order they were handed on. With the 400 ms
	 * default the callers pass, the order is soon, default, late.
	 */
	static List<String> deliver(AbstractDelayQueue<String> queue) throws Exception {
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		queue.addEventListener(new DelayQueueListener<String>() {
			public void entryExpired(String value) {
				got.add(value);
			}
		});
		queue.start();
		long start = System.currentTimeMillis();
		queue.put("late", 600);
		queue.put("soon", 200);
		queue.put("default");
		// peek leaves entries in place, so size stays 3 after two calls.
		queue.peek();
		queue.peek();
		assertEquals(3, queue.size());
		// At 50 ms nothing is due yet.
		Thread.sleep(50);
		assertTrue(got.isEmpty());
		// Waits past the longest delay, 600 ms, before stopping the queue.
		Thread.sleep(900);
		assertTrue(System.currentTimeMillis() - start >= 600);
		queue.stop();
		return got;
	}

	@Test
	public void delayQueuesHandValuesOnInDelayOrder() throws Exception {
		assertEquals(Arrays.asList("soon", "default", "late"), deliver(new SingleThreadDelayQueue<String>(400)));
		PoolDelayQueue<String> pool = new PoolDelayQueue<String>(400);
		// One to two threads behind a SynchronousQueue, so tasks are never queued; the test
		// expects stop to shut this pool down.
		pool.setThreadPool(new ThreadPoolExecutor(1, 2, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()));
		assertEquals(Arrays.asList("soon", "default", "late"), deliver(pool));
		assertTrue(pool.getThreadPool().isShutdown());
	}

	/**
	 * Each entry is its own key, and entries starting with "vip" count as priority.
	 */
	static class Center extends AbstractQueueCenter<String> {
		@Override
		public String getKey(String entry) {
			return entry;
		}

		@Override
		public boolean isPriority(String entry) {
			return entry.startsWith("vip");
		}
	}

	@Test
	public void queueCenterRunsAtMostItsCapacityAndQueuesTheRest() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicInteger running = new AtomicInteger();
		final AtomicInteger most = new AtomicInteger();
		PooledExecutor<String> executor = new PooledExecutor<String>();
		// Every entry blocks on release, so entries handed to the executor stay running and hold
		// capacity.
		executor.setProcessor(new RequestProcessor<String>() {
			public void executeRequest(String entry) throws Exception {
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				release.await(5, TimeUnit.SECONDS);
				running.decrementAndGet();
			}
		});
		executor.start();
		Center center = new Center();
		center.setProcessExecutor(executor);
		// At most two entries are handed on at once; the rest wait in the queue.
		center.setMaxProcessCapability(2);
		center.start();
		// a and b go straight to processing and return 0.
		assertEquals(0, center.put("a"));
		assertEquals(0, center.put("b"));
		Thread.sleep(200);
		// c is queued first: its put returns 0, while get("c") later reports 1, and d and e follow
		// at 2 and 3.
		assertEquals(0, center.put("c"));
		assertEquals("c waits first, so d is second", 2, center.put("d"));
		assertEquals(3, center.put("e"));
		assertEquals(1, center.get("c"));
		assertEquals(3, center.get("e"));
		assertEquals(3, center.queueingSize());
		// a is still running, and a running entry still counts as being in the center.
		assertTrue(center.isInQueueCenter("a"));
		// vip is priority, so it starts at once beyond the capacity of 2, making three running.
		assertEquals(0, center.put("vip"));
		Thread.sleep(200);
		assertEquals("the priority entry skipped the queue", 3, running.get());
		release.countDown();
		Thread.sleep(300);
		// After release, c, d and e drain through the two slots; the peak of 3 came only from the
		// priority entry.
		assertEquals(0, center.queueingSize());
		assertEquals(3, most.get());
		assertFalse(center.isInQueueCenter("e"));
	}

	/**
	 * Writes a temporary .xls with the headers in row 0, a description row in row 1 and data from
	 * row 2 on.
	 */
	static File workbook(String... headers) throws Exception {
		File file = File.createTempFile("i18n", ".xls");
		file.deleteOnExit();
		WritableWorkbook book = Workbook.createWorkbook(file);
		WritableSheet sheet = book.createSheet("i18n", 0);
		for (int col = 0; col < headers.length; col++) {
			sheet.addCell(new Label(col, 0, headers[col]));
			sheet.addCell(new Label(col, 1, "description row"));
		}
		// Each row gives id, cn text and us text; the row with an empty id is expected to be
		// skipped, leaving two texts.
		String[][] rows = { { "hello", "你好 {0}", "hello {0}" }, { "count", "%d 个", "%d items" }, { "", "skipped", "x" } };
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < headers.length; col++) {
				sheet.addCell(new Label(col, row + 2, rows[row][col]));
			}
		}
		book.write();
		book.close();
		return file;
	}

	@Test
	public void defaultLanguageHandlerReadsItsLanguageColumnFromTheSheet() throws Exception {
		DefaultLanguageHandler handler = new DefaultLanguageHandler();
		handler.setI18nResource(new FileSystemResource(workbook("textId", "cn", "us")));
		// Reads the us column: hello fills {0} through messageFormat, and count fills %d through
		// stringFormat.
		handler.setLangName("us");
		handler.start();
		assertEquals("hello Bob", handler.messageFormat("hello", "Bob"));
		assertEquals("3 items", handler.stringFormat("count", 3));
		// The empty-id row is not loaded, so only hello and count remain.
		assertEquals(2, handler.getTextMap().size());

		DefaultLanguageHandler missing = new DefaultLanguageHandler();
		missing.setI18nResource(new FileSystemResource(workbook("textId", "cn", "us")));
		// No header matches fr, so start throws.
		missing.setLangName("fr");
		try {
			missing.start();
			fail("no fr column");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void languageSwitcherFollowsTheThreadLanguageAndFallsBackToTheDefault() throws Exception {
		File dir = Files.createTempDirectory("i18n").toFile();
		// The language follows the underscore in each file name; the zh-cn file has a comment
		// line, and the EN file has a blank line and spaces around =.
		Files.write(new File(dir, "text_zh-cn.txt").toPath(), "# comment\nhello=你好 {0}\ncount=%d 个\n".getBytes("UTF-8"));
		Files.write(new File(dir, "text_EN.txt").toPath(), "hello=hello {0}\n\ncount = %d items\n".getBytes("UTF-8"));
		LanguageSwitcherHandler handler = new LanguageSwitcherHandler();
		handler.setFilePath(dir.getPath());
		handler.start();
		LanguageManager.setLangName("EN");
		assertEquals("hello Ann", handler.messageFormat("hello", "Ann"));
		// The leading space in " 2 items" shows the key is matched without its spaces while the
		// value keeps the space after =.
		assertEquals(" 2 items", handler.stringFormat("count", 2));
		// No file exists for fr, so lookups fall back to the zh-cn texts.
		LanguageManager.setLangName("fr");
		assertEquals("你好 Ann", handler.messageFormat("hello", "Ann"));
		// A missing id formats to an empty string.
		assertEquals("", handler.stringFormat("missing"));
		// The files are deleted first because only an empty directory can be deleted.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	@Test
	public void monitorPrintManagerCallsEachPrinterEveryInterval() throws Exception {
		final AtomicInteger prints = new AtomicInteger();
		MonitorPrintManager manager = new MonitorPrintManager();
		// A 50 ms interval over 280 ms leaves room for about five rounds; at least three are
		// required.
		manager.setIntervalMillis(50);
		// The second printer always throws; the first must keep being called, showing one failure
		// does not stop the rounds.
		manager.setPrintList(Arrays.<MonitorPrint> asList(new MonitorPrint() {
			public void monitorPrint() {
				prints.incrementAndGet();
			}
		}, new MonitorPrint() {
			public void monitorPrint() {
				throw new IllegalStateException("one failing printer");
			}
		}));
		manager.start();
		Thread.sleep(280);
		manager.stop();
		assertTrue(prints.get() >= 3);
	}

	@Test
	public void actorHandlesWhatIsPublishedOnItsFiber() throws Exception {
		final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch two = new CountDownLatch(2);
		AbstractActor<String> actor = new AbstractActor<String>() {
			public void action(String request) {
				handled.add(request + "@" + Thread.currentThread().getName());
				two.countDown();
			}
		};
		// Channel and fiber are set before start; publish then delivers a and b in order on the
		// fiber's thread.
		actor.setInChannel(new MemoryChannel<String>());
		ThreadFiber fiber = new ThreadFiber();
		actor.setFiber(fiber);
		actor.start();
		actor.publish("a");
		actor.publish("b");
		assertTrue(two.await(5, TimeUnit.SECONDS));
		assertTrue(handled.get(0).startsWith("a@"));
		assertTrue(handled.get(1).startsWith("b@"));
		// The handler ran on the fiber's thread, not the test thread.
		assertFalse(handled.get(0).endsWith("@" + Thread.currentThread().getName()));
		actor.stop();
	}
}
