/*
 * Maps event keys to executors for channel events, falling back to defaultExecutor when nothing
 * matches. start calls the subclass's initExecutors, which fills the map through putExecutor.
 * route throws until the subclass sets stared. The routing key comes from the event itself or, if
 * that is empty, from the message's unique value.
 */
package sacred.alliance.magic.channel;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.executor.Executor;
import sacred.alliance.magic.core.executor.ExecutorRouter;
import sacred.alliance.magic.util.Util;

public abstract class AbstractChannelExecutorRouter implements ExecutorRouter<ChannelEvent>{

	protected final Logger logger = LoggerFactory.getLogger(getClass()); 
	
	/**
	 * Only subclasses set this; until then route throws instead of routing.
	 */
	protected boolean stared = false;
	
	protected Executor<ChannelEvent> defaultExecutor;
	
	protected Map<String,Executor<ChannelEvent>> executors = new HashMap<String,Executor<ChannelEvent>>();

	public void setDefaultExecutor(Executor<ChannelEvent> defaultExecutor) {
		this.defaultExecutor = defaultExecutor;
	}
	
	public abstract void initExecutors();
	
	public void start() {
		initExecutors();
	}
	
	/**
	 * 指定的命令顺序号是否存在
	 * @param key
	 * @return
	 */
	protected boolean contains(String key){
		return executors.containsKey(key);
	}

	protected void putExecutor(String key,Executor<ChannelEvent> executor){
		executors.put(key, executor);
	}
	
	public void stop() {
	}

	public void setArgs(Object args) {
	}

	@Override
	public Executor<ChannelEvent> route(ChannelEvent entry) {
		if(!stared){
			throw new RuntimeException("ExecutorRouter not started,please run the start() first");
		}
		if(null == entry || null == entry.getMessage()){
			return null;
		}
		String eventKey = entry.getEventKey();
		// An empty event key falls back to the message's unique value. The cast assumes every
		// routed message is a Message, so any other type throws a ClassCastException.
		if(Util.isEmpty(eventKey)){
			Message message = (Message)entry.getMessage();
			eventKey = message.unique();
		}
		if(Util.isEmpty(eventKey)){
			return defaultExecutor;
		}
		
		Executor<ChannelEvent> value = executors.get(eventKey);
		if(null != value){
			return value;
		}
		return defaultExecutor;
	}

}
