package sacred.alliance.magic.core.channel;

import sacred.alliance.magic.channel.ChannelEvent;

/**
 * 
 * 主要的消息事件处理器
 *
 *
 */
public interface ChannelHandler
{
	/**
	 * 接受到消息
	 * @param session
	 * @param message
	 */
	public void messageReceived(ChannelSession session, Object message) throws Exception;

	/**
	 * 已经打开会话
	 * @param session
	 */
	public void sessionOpened(ChannelSession session) throws Exception;

	/**
	 * 已建立会话
	 * @param session
	 */
	public void sessionCreated(ChannelSession session) throws Exception;

	/**
	 * 已关闭会话
	 * @param session
	 */
	public void sessionClosed(ChannelSession session) throws Exception;

	/**
	 * 发生异常
	 * @param session
	 * @param cause
	 */
	public void exceptionCaught(ChannelSession session, Throwable cause)throws Exception;

	/**
	 * 已发送消息
	 * @param session
	 * @param message
	 */
	public void messageSent(ChannelSession session, Object message)throws Exception;

	/**
	 * 闲置
	 * @param session
	 * @param status
	 * @throws Exception
	 */
	public void sessionIdle(ChannelSession session, Object status)throws Exception;
	
	/**
	 * 添加事件监听器
	 * @param listener
	 */
	public void addListener(ChannelListener listener);
	
	
	/**
	 * 接受到一个事件
	 * @param event
	 */
	public void eventReceived(ChannelEvent event);
}
