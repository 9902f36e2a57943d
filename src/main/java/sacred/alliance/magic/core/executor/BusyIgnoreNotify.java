/*
 * Receives an entry the executor declines once its load passes a threshold.
 */
package sacred.alliance.magic.core.executor;

/**
 * 当Excutor发现数据达到预定的阀值后，则调用该方法
 *
 */
public interface BusyIgnoreNotify<T> {

	public void ignoreNotify(T entry);
}
