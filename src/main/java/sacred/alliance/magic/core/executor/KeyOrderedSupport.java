package sacred.alliance.magic.core.executor;

/**
 * 按key进行顺序执行,支持拒绝冗余数据
 * 
 *
 * @param <T>
 */
public interface KeyOrderedSupport<T> {

	public String getKey(T entry);

	/**
	 * Called with entries that accept rejected, instead of running them.
	 */
	public void ignoreNotify(T entry);

	/**
	 * 是否接受数据
	 * @param entry
	 * @return
	 */
	public boolean accept(T entry);
}
