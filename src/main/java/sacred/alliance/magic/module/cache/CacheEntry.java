/*
 * Holds one cached value together with an idle timeout that runs from the value's last access
 * time. The access time starts when the entry is created. SimpleCache moves it forward on get and
 * reads expireRange to decide removal.
 */
package sacred.alliance.magic.module.cache;

public class CacheEntry<V> {

	private V data;

	private long lastAccessTime = System.currentTimeMillis();

	private long timeToIdleMillis = 60 * 1000;

	public V getData() {
		return data;
	}

	public void setData(V data) {
		this.data = data;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public long getTimeToIdleMillis() {
		return timeToIdleMillis;
	}

	public void setTimeToIdleMillis(long timeToIdleMillis) {
		this.timeToIdleMillis = timeToIdleMillis;
	}

	public CacheEntry() {
	}

	public CacheEntry(V v, long timeToIdleMillis) {
		this.data = v;
		this.timeToIdleMillis = timeToIdleMillis;
	}

	public boolean isExpired() {
		// True once the idle time reaches the timeout, so a timeout of 0 makes a new entry expired
		// at once.
		if (System.currentTimeMillis() - lastAccessTime >= timeToIdleMillis) {
			return true;
		}
		return false;
	}
	
	public long expireRange() {
		// Zero or more means expired. With a timeout of 60000 and 70000 ms idle the result is
		// 10000; with 50000 ms idle it is -10000, and the entry has 10 s left.
		return (System.currentTimeMillis() - lastAccessTime) - timeToIdleMillis;
	}

}
