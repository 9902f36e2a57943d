/*
 * Contract for components that a periodic monitor asks to write log output.
 */
package sacred.alliance.magic.monitor;

public interface MonitorPrint {

	// 日志打印
	public void monitorPrint();

}
