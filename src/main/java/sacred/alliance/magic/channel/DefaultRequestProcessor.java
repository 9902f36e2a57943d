/*
 * Runs a request event in four steps. It finds the action by the event's action key or else the
 * message's unique value. It then runs a fresh filter chain over the ActionContext. Finally it
 * writes any result message back to the session.
 */
package sacred.alliance.magic.channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.action.Action;
import sacred.alliance.magic.core.action.ActionContext;
import sacred.alliance.magic.core.action.ActionFactory;
import sacred.alliance.magic.core.channel.ChannelSession;
import sacred.alliance.magic.core.filter.FilterChain;
import sacred.alliance.magic.core.filter.FilterChainFactory;
import sacred.alliance.magic.util.Util;

public class DefaultRequestProcessor implements RequestProcessor<ChannelEvent> {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private ActionFactory actionFactory;
	private FilterChainFactory filterChainFactory;

	public void setActionFactory(ActionFactory actionFactory) {
		this.actionFactory = actionFactory;
	}
	public void setFilterChainFactory(FilterChainFactory filterChainFactory) {
		this.filterChainFactory = filterChainFactory;
	}
	@Override
	public void executeRequest(ChannelEvent event) throws Exception {
		ChannelSession session = event.getSession();
		Message msg = (Message) event.getMessage();
		String actionKey = event.getActionKey();
		if(Util.isEmpty(actionKey)){
			actionKey = msg.unique();
		}
		Action action = actionFactory.getAction(actionKey);
		// An unknown key is only logged, and nothing is written back.
		if(action == null){
			logger.warn("Can't found action by commandId,please check action configuration.unique="+actionKey);
			return;
		}
		ActionContext context = null;
		try{
			context = ActionContext.getContext();
			// The context is cleared before use and again in finally, so no session, message or
			// action from another request stays in it.
			context.clear();
			context.setSession(session);
			context.setMessage(msg);
			context.setAction(action);
			
			FilterChain filterChain = filterChainFactory.createFilterChain();
			filterChain.doFilter(context);
			
			Message resp = context.getResult();
			if(null != resp){
				session.write(resp);
			}
		}catch(Exception ex){
			// Errors from filters, actions or the write are logged and not rethrown.
			// executeRequest only throws for failures before this block, such as a message that is
			// not a Message.
			logger.error("",ex);
		}finally{
			if(null != context){
				context.clear();
			}
		}
	}
	

}
