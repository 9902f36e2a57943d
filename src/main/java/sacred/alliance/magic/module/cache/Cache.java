package sacred.alliance.magic.module.cache;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * An expiring key/value store. Plain methods may refresh access time or notify listeners, while
 * the Quiet variants are documented not to.
 */
public interface Cache<K, V> {

	public abstract void destroy();

	public abstract void start();
	
	/**
	 * This is the lifetime used by the put overloads that take no explicit time.
	 */
	public abstract void setTimeToLiveMillisecond(long timeToLiveMillisecond);

	public abstract void clear();

	public abstract int size();
	
	public abstract void put(K key, V value);

	public abstract void put(K key, V value, long time, TimeUnit unit);

	public abstract void putQuiet(K key, V value);

	public abstract void putQuiet(K key, V value, long time, TimeUnit unit);

	public abstract Collection<K> getKeyes();

	/**
	 * get from cache, if get it will reset lastAccessTime.
	 * 
	 * @param key
	 * @return
	 */
	public abstract V get(K key);

	/**
	 * Works like get, but leaves the entry's last access time unchanged.
	 */
	public abstract V getQuiet(K key);

	public abstract boolean isExist(K key);
	
	public abstract long getRemain(K key);

	/**
	 * remove from cache. will fire entryRemoved event to all CacheEventListener
	 * that added.
	 * 
	 * @param key
	 */
	public abstract void remove(K key);

	/**
	 * remove from cache. it NEVER fire event.
	 * 
	 * @param key
	 */
	public abstract void removeQuiet(K key);

	/**
	 * add cacheListener. CacheEvent will be fired to the listener if entry
	 * removed.
	 * 
	 * @param cacheListener
	 */
	public abstract void addCacheListener(CacheListener cacheListener);

	public abstract void removeCacheListener(CacheListener cacheListener);
	
	/**
	 * 获取当前缓存存活时间
	 * @return long
	 */
	public abstract long getTimeToLiveMillisecond();
}
