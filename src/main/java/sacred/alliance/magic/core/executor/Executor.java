/*
 * Contract for an executor: start and stop it, hand it entries through execute, report how many
 * are still pending, and attach callbacks that run after each entry.
 */
package sacred.alliance.magic.core.executor;

import sacred.alliance.magic.core.Callback;
import sacred.alliance.magic.monitor.MonitorPrint;

public interface Executor<T> extends MonitorPrint{
	
	public void start();
	
	public void stop();
	
	public void execute(T entry);
	
	/**
	 * 是否运行中
	 * @return
	 */
	public boolean isRunning();
	
	/**
	 * 回调
	 * @param callback
	 */
	public void setCallback(Callback<T> callback);
	
	public void setFinallyCallback(Callback<T> callback);
	
	/**
	 * 未执行实体的个数
	 * @return
	 */
	public int size();

	/**
	 * 增加累计统计
	 * @param key
	 */
	public void addCumulate(String key);
}
