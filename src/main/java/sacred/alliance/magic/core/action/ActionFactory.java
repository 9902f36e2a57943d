package sacred.alliance.magic.core.action;

import java.util.Collection;

/**
 * Action请求工厂
 */
public interface ActionFactory {

	/**
	 * 获取特定的Action处理器
	 * 
	 * @param commandId
	 *            命令号
	 * @return Action处理器
	 */
	public Action getAction(String commandId);

	/**
	 * 注册Action处理器
	 * 
	 * @param commandId
	 *            命令号
	 * @param action
	 *            Action处理器
	 * @return true表示注册成功，false表示注册失败
	 */
	public boolean register(String commandId, Action action);

	/**
	 * 获取所有已注册的Action Handler
	 * 
	 * @return Handler集合,没有Handler时返回一个长度为0的集合
	 */
	public Collection<Action> actionList();
}
