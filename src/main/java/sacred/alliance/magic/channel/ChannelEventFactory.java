package sacred.alliance.magic.channel;

import sacred.alliance.magic.core.channel.ChannelSession;

public class ChannelEventFactory {

	/**
	 * Every call creates a new event, so releaseChannelEvent currently has nothing to do. Callers
	 * may still call it.
	 */
	private static ChannelEvent getChannelEvent(){
		//TODO 目前使用new处理 可以换成对象池获取
		return new ChannelEvent();
	}
	
	/**
	 * 获取指定数据的事件
	 * @param session 端口会话
	 * @param message 消息
	 * @return
	 */
	public static ChannelEvent getChannelEvent(ChannelSession session , Object message){
		// Missing keys are passed as "". The router treats any key that Util.isEmpty accepts as
		// absent.
		return getChannelEvent(session,message,"","");
	}
	
	/**
	 * 获取指定数据的事件
	 * @param session 端口会话
	 * @param message 消息
	 * @param eventKey 一般用于后续消息事件关联转发使用
	 * @return
	 */
	public static ChannelEvent getChannelEvent(ChannelSession session , Object message,String eventKey){
		return getChannelEvent(session,message,eventKey,"");
	}
	public static ChannelEvent getChannelEvent(ChannelSession session , Object message,String eventKey,String actionKey){
		ChannelEvent event = getChannelEvent();
		event.setSession(session);
		event.setMessage(message);
		event.setEventKey(eventKey);
		event.setActionKey(actionKey);
		return event;
	}
	
	/**
	 * 释放指定的event
	 * @param event
	 */
	public static void releaseChannelEvent(ChannelEvent event){
		//TODO 如果有对象池，这里需要做处理
	}
}
