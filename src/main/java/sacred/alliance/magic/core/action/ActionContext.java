/*
 * Gives each thread one reusable context object: getContext creates it on the thread's first call
 * and returns the same instance afterwards. Because the object outlives the request, clear must
 * run when a request ends. Otherwise the next request on that thread would see the previous
 * session, message, action and result.
 */
package sacred.alliance.magic.core.action;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.channel.ChannelSession;

/**
 * The context of the request the current thread is handling: its session, message, action and
 * the result the action returned.
 */
public class ActionContext {

	private static final ThreadLocal<ActionContext> CONTEXT = ThreadLocal.withInitial(ActionContext::new);

	private ChannelSession session;
	private Message message;
	private Action action;
	private Message result;

	public static ActionContext getContext() {
		return CONTEXT.get();
	}

	public void clear() {
		session = null;
		message = null;
		action = null;
		result = null;
	}

	public ChannelSession getSession() {
		return session;
	}

	public void setSession(ChannelSession session) {
		this.session = session;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Message getResult() {
		return result;
	}

	public void setResult(Message result) {
		this.result = result;
	}
}
