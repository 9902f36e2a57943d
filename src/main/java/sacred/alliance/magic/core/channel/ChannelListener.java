package sacred.alliance.magic.core.channel;

/**
 * Registered on a ChannelHandler through addListener; every callback may throw a checked
 * exception.
 */
public interface ChannelListener
{
	/**
	 * 已收到消息
	 * @param session
	 * @param message
	 */
	public void messageReceived(ChannelSession session,Object message)throws Exception;
	
	/**
	 * 会话关闭
	 * @param session
	 */
	public void fireSessionClosed(ChannelSession session)throws Exception;
	
	/**
	 * 已经发送消息
	 * @param session
	 * @param message
	 */
	public void fireMessageSent(ChannelSession session,Object message)throws Exception;
	
}
