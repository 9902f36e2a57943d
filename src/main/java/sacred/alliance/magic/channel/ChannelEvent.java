/*
 * Carrier passed from the session handler through the router to executors. It holds the session,
 * the raw message, the routing key and the action key.
 */
package sacred.alliance.magic.channel;

import sacred.alliance.magic.core.channel.ChannelSession;

/**
 * 会话事件
 *
 */
public class ChannelEvent {
	
	/**
	 * 事件逻辑关键字
	 */
	private String eventKey;
	/**
	 * 会话 
	 */
	private ChannelSession session;
	/**
	 * 消息
	 */
	private Object message;
	
	/**
	 * 是否是进行累积处理的key
	 */
	private boolean cumulate = false;
	
	/**
	 * Defaults to an empty string rather than null. DefaultRequestProcessor uses the message's
	 * unique value whenever Util.isEmpty reports this key empty.
	 */
	private String actionKey = "";
	
	public ChannelEvent(){
		
	}
	
	/**
	 * Leaves eventKey null and actionKey empty.
	 */
	public ChannelEvent(ChannelSession session , Object message){
		this.session = session;
		this.message = message;
	}
	public ChannelSession getSession() {
		return session;
	}
	public void setSession(ChannelSession session) {
		this.session = session;
	}
	public Object getMessage() {
		return message;
	}
	public void setMessage(Object message) {
		this.message = message;
	}
	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public boolean isCumulate() {
		return cumulate;
	}

	public void setCumulate(boolean cumulate) {
		this.cumulate = cumulate;
	}

	public String getActionKey() {
		return actionKey;
	}

	public void setActionKey(String actionKey) {
		this.actionKey = actionKey;
	}
}
