/*
 * Session handler that wraps each inbound message in a ChannelEvent carrying the session's action
 * key and no event key. It passes the event to the executor the router picks. Sent and closed
 * notices go to the listeners in order, errors are only logged, and idle, opened and created
 * notices are ignored. A router must be set before messages arrive.
 */
package sacred.alliance.magic.channel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.channel.ChannelHandler;
import sacred.alliance.magic.core.channel.ChannelListener;
import sacred.alliance.magic.core.channel.ChannelSession;
import sacred.alliance.magic.core.executor.ExecutorRouter;

/**
 * 默认的事件处理器
 *
 */
public class DefaultChannelHandler implements ChannelHandler {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	private List<ChannelListener> listeners = new ArrayList<ChannelListener>();
	
	private ExecutorRouter<ChannelEvent> router;
	
	@Override
	public void exceptionCaught(ChannelSession session, Throwable cause) throws Exception {
		logger.error("ChannelHandler exceptionCaught",cause);
	}

	@Override
	public void messageReceived(ChannelSession session, Object message) throws Exception {
		ChannelEvent ce = ChannelEventFactory.getChannelEvent(session, message,null,session.getActionKey());
		// route returns null for a null message and may return an unset default executor; either
		// way this throws a NullPointerException, which the session's receive passes to
		// exceptionCaught.
		router.route(ce).execute(ce);
	}

	@Override
	public void eventReceived(ChannelEvent event) {
		if(null == event){
			return ;
		}
		// Unlike messageReceived, this keeps the event's own event key, so routing can use it
		// ahead of the message's unique value.
		router.route(event).execute(event);
		
	}

	@Override
	public void messageSent(ChannelSession session, Object message) throws Exception {
		for(ChannelListener listener : listeners){
			listener.fireMessageSent(session, message);
		}
	}

	@Override
	public void sessionClosed(ChannelSession session) throws Exception {
		for(ChannelListener listener : listeners){
			listener.fireSessionClosed(session);
		}
	}

	@Override
	public void sessionIdle(ChannelSession io, Object status) throws Exception {
		
	}

	@Override
	public void sessionOpened(ChannelSession session) throws Exception {
		
	}

	@Override
	public void sessionCreated(ChannelSession io) throws Exception {
		
	}

	@Override
	public void addListener(ChannelListener listener) {
		if(null == listener){
			return ;
		}
		// setListeners may have replaced the list with null, so it is recreated here.
		if(null == listeners){
			listeners = new ArrayList<ChannelListener>();
		}
		listeners.add(listener);
	}

	public List<ChannelListener> getListeners() {
		return listeners;
	}

	public void setListeners(List<ChannelListener> listeners) {
		this.listeners = listeners;
	}

	public void setRouter(ExecutorRouter<ChannelEvent> router) {
		this.router = router;
	}
	
	
}
