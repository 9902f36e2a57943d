/*
 * Callbacks for cache entry events; SimpleCache calls only entryRemoved, with a CacheEvent.
 */
package sacred.alliance.magic.module.cache;

public interface CacheListener<K,V> {
	void entryAdded(CacheEvent<K,V> cacheEvent);
	void entryRemoved(CacheEvent<K,V> cacheEvent);
	void entryUpdated(CacheEvent<K,V> cacheEvent);
	void entryAccessed(CacheEvent<K,V> cacheEvent);
	void entryExpired(CacheEvent<K,V> cacheEvent);
	void entryCleared(CacheEvent<K,V> cacheEvent);
}
