/*
 * Keeps key/value entries in a concurrent map, each with an idle timeout, and removes them on a
 * daemon thread that start begins. Each put of a new entry queues a DelayItem for its key. When
 * the daemon takes one, it compares the entry's idle time with its timeout: it either removes the
 * entry and calls entryRemoved on the listeners, or it queues the key again for the time left. get
 * refreshes the access time, which pushes expiry back; getQuiet, and putQuiet on an existing key,
 * do not. Entries past their time stay visible until the daemon reaches them.
 */
package sacred.alliance.magic.module.cache;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.module.concurrent.DelayItem;

public class SimpleCache<K, V> implements Cache<K, V> {
	private static final Logger LOG = LoggerFactory.getLogger(SimpleCache.class.getName());

	AtomicBoolean started = new AtomicBoolean(false);
	private ConcurrentMap<K, CacheEntry<V>> cacheObjMap = new ConcurrentHashMap<K, CacheEntry<V>>();
	/**
	 * A queued item can outlive its entry after removeQuiet or a replacing put; when taken, it is
	 * dropped if the key is gone and otherwise checks whatever entry the key now holds.
	 */
	private DelayQueue<DelayItem<K>> q = new DelayQueue<DelayItem<K>>();
	private Thread daemonThread;
	/**
	 * Five minutes, used by the put and putQuiet overloads that take no time.
	 */
	private long timeToLiveMillisecond = 5 * 60 * 1000;

	/**
	 * Copy-on-write, so fireEntryRemoved walks a snapshot while listeners are added or removed.
	 */
	private List<CacheListener> cacheListenerList = new CopyOnWriteArrayList<CacheListener>();
	
	private String cacheName = "Cache Daemon";

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public void setTimeToLiveMillisecond(long timeToLiveMillisecond) {
		this.timeToLiveMillisecond = timeToLiveMillisecond;
	}

	/**
	 * Drops everything without telling the listeners.
	 */
	public void clear() {
		q.clear();
		cacheObjMap.clear();
	}

	/**
	 * The interrupt wakes the daemon from take, and it then leaves its loop because started is
	 * false. The map and queue are set to null, so destroy must be the last call on this cache.
	 */
	public void destroy() {
		started.set(false);
		if (null != daemonThread) {
			daemonThread.interrupt();
		}
		clear();
		cacheObjMap = null;
		q = null;
	}

	public void start() {
		// Only the first start creates a thread.
		if (started.compareAndSet(false, true)) {
			Runnable daemonTask = new Runnable() {
				@Override
				public void run() {
					daemonCheck();
				}
			};
			daemonThread = new Thread(daemonTask);
			daemonThread.setDaemon(true);
			daemonThread.setName("Cache Daemon For " + cacheName);
			daemonThread.start();
		}
	}

	private void daemonCheck() {
		while (started.get()) {
			try {
				// Blocks until some item's delay has passed.
				DelayItem<K> delayItem = q.take();
				if (delayItem != null) {
					K key = delayItem.getItem();
					CacheEntry<V> entry = cacheObjMap.get(key);
					if (null != entry) {
						// A get during the wait moves the access time, so the range can be
						// negative here. For example, with 20000 ms idle against a 60000 timeout
						// the range is -40000, and the key is queued again for 40000 ms.
						long range = entry.expireRange();
						if(range >= 0) {
							// 如果已到期，就从缓存中移除; an entry put again since the check stays
							if (cacheObjMap.remove(key, entry)) {
								fireEntryRemoved(key, entry, true);
							}
						} else {
							// 如果未到期check时间已到，则继续延时
							q.put(new DelayItem<K>(key,range*-1));
						}
					}
					entry = null;
				}
			} catch (InterruptedException e) {
				// An interrupt from destroy ends the loop on the next check; any other interrupt
				// is logged and the daemon keeps taking.
				LOG.error(e.getMessage(), e);
			}
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("cache service stopped.");
		}
	}

	public void put(K key, V value) {
		put(key, value, timeToLiveMillisecond, TimeUnit.MILLISECONDS);
	}

	public void put(K key, V value, long time, TimeUnit unit) {
		// For example, 3 SECONDS becomes 3000.
		long milliSecond = TimeUnit.MILLISECONDS.convert(time, unit);
		CacheEntry<V> entry = new CacheEntry<V>(value, milliSecond);
		// Replacing a key leaves the old queue item in place; when it comes due it checks the new
		// entry and queues it again if that entry still has time left.
		cacheObjMap.put(key, entry);
		q.put(new DelayItem<K>(key, milliSecond));
	}

	public V get(K key) {
		CacheEntry<V> entry = cacheObjMap.get(key);
		if (null == entry) {
			return null;
		}
		entry.setLastAccessTime(System.currentTimeMillis());// 对当前id进行延迟时间加长
		return entry.getData();
	}

	public V getQuiet(K key) {
		CacheEntry<V> entry = cacheObjMap.get(key);
		if (null == entry) {
			return null;
		}
		return entry.getData();
	}

	public boolean isExist(K key) {
		// Also true for an entry that is past its time but that the daemon has not yet removed.
		return cacheObjMap.containsKey(key);
	}

	public void remove(K key) {
		// Listeners are told only when a mapping really existed.
		CacheEntry<V> entry = cacheObjMap.remove(key);
		if (null == entry) {
			return;
		}
		fireEntryRemoved(key, entry, true);
	}

	public void putQuiet(K key, V value) {
		putQuiet(key, value, timeToLiveMillisecond, TimeUnit.MILLISECONDS);
	}

	public void putQuiet(K key, V value, long time, TimeUnit unit) {
		// A new key gets the full timeout; an existing key keeps its access time and timeout and
		// gets only the new value.
		CacheEntry<V> oldEntry = cacheObjMap.get(key);
		if (null == oldEntry) {
			long milliSecond = TimeUnit.MILLISECONDS.convert(time, unit);
			CacheEntry<V> entry = new CacheEntry<V>(value, milliSecond);
			cacheObjMap.put(key, entry);
			q.put(new DelayItem<K>(key, milliSecond));
		} else {// 对当前值进行替换，但不会对过期时间延长
			oldEntry.setData(value);
		}
	}

	public void removeQuiet(K key) {
		// No event; the key's queue item is dropped once taken, because the key is gone.
		cacheObjMap.remove(key);
	}

	public void addCacheListener(CacheListener cacheListener) {
		cacheListenerList.add(cacheListener);
	}

	public void removeCacheListener(CacheListener cacheListener) {
		cacheListenerList.remove(cacheListener);
	}

	private void fireEntryRemoved(K key, CacheEntry<V> entry, boolean isQuiet) {
		for (CacheListener listener : cacheListenerList) {
			try {
				// A listener's exception is logged so the listeners after it still run.
				listener.entryRemoved(new CacheEvent<K, V>(key, entry.getData(), isQuiet));
			} catch (Exception ex) {
				LOG.error("", ex);
			}
		}
	}

	/**
	 * Demo: after the 3.1 s sleep, the lifetimes of keys 2, 3 and 1 have passed but not that of
	 * key 4; the daemon thread does not keep the JVM alive once main returns.
	 */
	public static void main(String[] args) throws Exception {
		SimpleCache<Integer, String> cache = new SimpleCache<Integer, String>();
		cache.start();
		cache.addCacheListener(new CacheListener() {

			@Override
			public void entryAccessed(CacheEvent cacheEvent) {
			}

			@Override
			public void entryAdded(CacheEvent cacheEvent) {
			}

			@Override
			public void entryCleared(CacheEvent cacheEvent) {
			}

			@Override
			public void entryExpired(CacheEvent cacheEvent) {
			}

			@Override
			public void entryRemoved(CacheEvent cacheEvent) {
			}

			public void entryUpdated(CacheEvent cacheEvent) {
			}
		});
		cache.put(1, "aaaa", 3, TimeUnit.SECONDS);
		cache.put(2, "aaaa", 1, TimeUnit.SECONDS);
		cache.put(3, "aaaa", 2, TimeUnit.SECONDS);
		cache.put(4, "aaaa", 4, TimeUnit.SECONDS);
		Thread.sleep(3100);
	}

	@Override
	public int size() {
		return this.cacheObjMap.size();
	}

	@Override
	public long getTimeToLiveMillisecond() {
		return timeToLiveMillisecond;
	}

	@Override
	public Collection<K> getKeyes() {
		// A live view of the map's keys, not a copy.
		return this.cacheObjMap.keySet();
	}
	
	@Override
	public long getRemain(K key) {
		CacheEntry<V> value = this.cacheObjMap.get(key);
		if (null == value) {
			return 0;
		}
		// Example: a timeout of 60000 with 45000 ms idle leaves 15000. A missing key gives 0, and
		// an entry past its time gives a negative value.
		return value.getTimeToIdleMillis() - (System.currentTimeMillis() - value.getLastAccessTime());
	}

}
