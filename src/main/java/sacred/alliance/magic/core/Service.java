package sacred.alliance.magic.core;

/**
 * Lifecycle contract: setArgs supplies parameters, start begins work, and stop ends it.
 */
public interface Service {

	/**
	 * 启动
	 */
	public void start();

	/**
	 * 停止
	 */
	public void stop();

	/**
	 * 设置参数
	 * 
	 * @param args
	 */
	public void setArgs(Object args);

}
