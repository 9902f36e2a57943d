/*
 * Registers Actions from an injected set of classes, keyed by the unique() of each action's
 * message type. init instantiates each class, reads the first type argument of its generic
 * superclass as the message class, creates an instance of that message and stores the action under
 * its key. getAction falls back to matchFailAction on a miss, and register adds or replaces
 * entries by hand. setActionClassSet must come before init.
 */
package sacred.alliance.magic.core.action;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;

/**
 * 按配置的Action类集合并按消息的unique注册的工厂
 */
public  class DefaultActionFactory implements ActionFactory {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private Map<String, Action> actionMap = new HashMap<String, Action>();
	
	private Set<Class> actionClassSet = new HashSet<Class>();
	
	private Action matchFailAction = null;
	


	public void setActionClassSet(Set<Class> actionClassSet) {
		this.actionClassSet = actionClassSet;
	}


	public void setMatchFailAction(sacred.alliance.magic.core.action.Action matchFailAction) {
		this.matchFailAction = matchFailAction;
	}

	public void init(){
		// A null set leaves the map empty, so every lookup then yields matchFailAction.
		if(null == actionClassSet){
			return;
		}
		for(Class clazz : actionClassSet){
			try {
				Action action = (Action)clazz.newInstance();
				Type type = clazz.getGenericSuperclass();
				// A class whose direct superclass is not parameterised throws ClassCastException
				// here; the catches below do not handle it, so it ends init.
				ParameterizedType pt = (ParameterizedType)type;
				Class<Message> msgClazz = (Class<Message>)pt.getActualTypeArguments()[0];
				Message reqMsg  = msgClazz.newInstance();
				// A later class with the same message key replaces an earlier one.
				actionMap.put(reqMsg.unique(), action);
				if(logger.isDebugEnabled()){
					logger.debug("load: action for unique="+reqMsg.unique()+" clazz="+clazz.getName());
				}
			} catch (InstantiationException e) {
				// Instantiation failures are printed and that class is skipped.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	public Action getAction(String commandId) {
		Action action = actionMap.get(commandId);
        if(null == action){
        	action=matchFailAction;
        }		
		return action;
	}


	public boolean register(String commandId, Action action) {
		// Blank or null keys and null actions return false; a duplicate key overwrites.
		if(null == commandId || 0 == commandId.trim().length() || null == action){
			return false;
		}
		actionMap.put(commandId, action);
		return true;
	}


	public Collection<Action> actionList() {
		
		// Live view of the map's values, not a copy.
		return actionMap.values();
	}

	
}
