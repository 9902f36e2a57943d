/*
 * An immutable event: the key, the value and the quiet flag are fixed in the constructor, and
 * listeners can only read them.
 */
package sacred.alliance.magic.module.cache;

/**
 * What a CacheListener is told: the entry's key and value, and whether the change was quiet.
 */
public class CacheEvent<K, V> {

	private final K key;
	private final V value;
	private final boolean quiet;

	public CacheEvent(K key, V value, boolean quiet) {
		this.key = key;
		this.value = value;
		this.quiet = quiet;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	public boolean isQuiet() {
		return quiet;
	}
}
