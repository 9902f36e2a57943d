/*
 * Maps an entry to the string key used to group it.
 */
package sacred.alliance.magic.core.executor;

/**
 * 按某种规定的key进行某些逻辑的串行处理,即在同一时间只有同一key的逻辑在运行着
 *
 *
 */
public interface MonomerSafeSupport<T> {

	public String getKey(T entry);
}
