package sacred.alliance.magic.core.action;

import sacred.alliance.magic.core.Message;

/**
 * 每一个Action处理指定的一个命令请求
 */
public interface Action {

	/**
	 * 处理逻辑
	 * 
	 * @param actionContext
	 *            消息上下文
	 * @return 返回对应的消息
	 */
	public Message execute(ActionContext actionContext);

}
