/*
 * Builds a map from message key to Action by scanning the configured packages with RTSI for Action
 * implementations. init creates each found class with its no-argument constructor. It reads the
 * first type argument of the class's generic superclass as the message class, creates an instance
 * of it and registers the action under that message's unique(). getAction returns matchFailAction
 * when no key matches, and register adds or replaces entries by hand. Call init after setPkgList
 * and before any lookup.
 */
package sacred.alliance.magic.core.action;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.util.RTSI;

/**
 * 扫描指定包下的Action并按消息的unique注册的工厂
 */
public  class AutoLoadActionFactory implements ActionFactory {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private Map<String, Action> actionMap = new HashMap<String, Action>();
	
	private List<String> pkgList = new ArrayList<String>();
	
	/**
	 * Null unless set, in which case a lookup miss returns null.
	 */
	private Action matchFailAction = null;
	

	public void setMatchFailAction(sacred.alliance.magic.core.action.Action matchFailAction) {
		this.matchFailAction = matchFailAction;
	}

	public void setPkgList(List<String> pkgList) {
		this.pkgList = pkgList;
	}

	public void init(){
		Set<Class> actionClass = RTSI.findClass(pkgList, Action.class);
		if(logger.isInfoEnabled()){
			logger.info("load action size="+actionClass.size());
		}
		for(Class clazz : actionClass){
			try {
				Action action = (Action)clazz.newInstance();
				Type type = clazz.getGenericSuperclass();
				// Needs a directly parameterised superclass, such as X extends
				// ActionSupport<LoginReq>; any other class makes this cast throw
				// ClassCastException, which the catches below do not handle, so it ends init.
				ParameterizedType pt = (ParameterizedType)type;
				Class<Message> msgClazz = (Class<Message>)pt.getActualTypeArguments()[0];
				Message reqMsg  = msgClazz.newInstance();
				// Classes whose messages share a key overwrite each other, and the set's iteration
				// order decides which one stays.
				actionMap.put(reqMsg.unique(), action);
				if(logger.isDebugEnabled()){
					logger.debug("load: action for unique="+reqMsg.unique()+" clazz="+clazz.getName());
				}
			} catch (InstantiationException e) {
				// A class or message that cannot be instantiated is printed and skipped, and the
				// scan goes on.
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
		// A null or blank key or a null action is refused with false; an existing key is silently
		// replaced.
		if(null == commandId || 0 == commandId.trim().length() || null == action){
			return false;
		}
		actionMap.put(commandId, action);
		return true;
	}


	public Collection<Action> actionList() {
		
		// HashMap.values() is a live view, so entries registered later appear in it too.
		return actionMap.values();
	}

	
}
