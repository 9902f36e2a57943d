/*
 * Fills the router's key-to-executor table in two passes when initExecutors runs. The first pass
 * reads the configured executorMap, whose keys may hold several comma-separated commands. The
 * second reads actions that carry an ExecutorMapping annotation. Each pass scans everything before
 * throwing a RuntimeException if it found errors, so start fails as a whole. Configured keys are
 * loaded first and win, because annotated keys that are already present are skipped.
 */
package sacred.alliance.magic.channel;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sacred.alliance.magic.channel.http.annotation.RequestMapping;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.action.Action;
import sacred.alliance.magic.core.action.ActionFactory;
import sacred.alliance.magic.core.executor.Executor;
import sacred.alliance.magic.core.executor.annotation.ExecutorMapping;
import sacred.alliance.magic.core.spring.SpringContext;
import sacred.alliance.magic.util.Util;

public class ChannelExecutorRouter extends AbstractChannelExecutorRouter{

	private Map<String,Executor<ChannelEvent>> executorMap = new HashMap<String,Executor<ChannelEvent>>();
	
	private ActionFactory actionFactory;
	/**
	 * 设置事件逻辑处理执行器 
	 * @param executorMap
	 */
	public void setExecutorMap(Map<String,Executor<ChannelEvent>> executorMap){
		this.executorMap = executorMap;
	}

	public void setActionFactory(ActionFactory actionFactory) {
		this.actionFactory = actionFactory;
	}

	/**
	 * 执行初始化
	 */
	public void initExecutors() {
		//处理指定外部配置的数据
		initDefault();
		//处理注解数据
		initAnnotation();
		
		// Set only after both passes succeed; if either throws, route keeps refusing to work.
		stared = true;
	}

	
	private void initAnnotation(){
		// Without an action factory, only configured executors are registered.
		if(null == actionFactory){
			return;
		}
		boolean error = false;
		StringBuffer buffer = new StringBuffer("");
		StringBuffer objBuffer = new StringBuffer("");
		
		Collection<Action> actionList = actionFactory.actionList();
		logger.info("ChannelExecutorRouter initAnnotation actionSize="+actionList.size());
		
		for(Action action : actionList){
			try{
				Class clazz = action.getClass();
				ExecutorMapping ae = getExecutorAnnotation(clazz);
				if(null == ae){
					continue;
				}
				
				String execName = ae.name();
				
				SpringContext appContext = SpringContext.getInstance();
				// The executor is looked up by the bean name given in the annotation. Lookup
				// failures are collected rather than thrown at once, so every action is checked
				// before the error is raised.
				Object execObject = appContext.getApplicationContext().getBean(execName,Executor.class);
				if(null == execObject){
					error = true;
					objBuffer.append("canot found the exector named: execName,action:"+clazz.getName());
					objBuffer.append("\n");
				}else if(!(execObject instanceof Executor)){
					error = true;
					objBuffer.append("object isnot Executor, named: execName,action:"+clazz.getName());
					objBuffer.append("\n");
				}else{
					String key = getKey(clazz);
					// A key already registered, by configuration or by an earlier action, is
					// skipped without error, so the first registration wins.
					if(Util.isEmpty(key) || contains(key)){
						// 已存在或无key的跳过
					}else{
						@SuppressWarnings("unchecked")
						Executor<ChannelEvent> executor = (Executor<ChannelEvent>) execObject;
						putExecutor(key, executor);
						// Cumulative actions also mark their key on the executor, which may be
						// shared by several keys.
						if(ae.cumulate()){
							executor.addCumulate(key);
						}
					}
				}
			}catch(Exception e){
				error = true;
				buffer.append("\n").append("ERROR: ").append(e.getMessage()).append("\n");
				e.printStackTrace();
			}
		}
		
		if(error){
			// Thrown once after the loop, combining the exception messages and the lookup
			// failures.
			throw new RuntimeException("ExecutorRouter config error,same command duplicate: "+buffer.toString()+" or "+objBuffer.toString());
		}
	}
	
	private ExecutorMapping getExecutorAnnotation(Class clazz){
		Annotation annotation = clazz.getAnnotation(ExecutorMapping.class);
		if(null == annotation){
			return null;
		}
		if(annotation instanceof ExecutorMapping){
			return (ExecutorMapping)annotation;
		}
		return null;
	}
	
	private RequestMapping getRequestMapping(Class clazz){
		Annotation annotation = clazz.getAnnotation(RequestMapping.class);
		if(null == annotation){
			return null;
		}
		if(annotation instanceof RequestMapping){
			return (RequestMapping)annotation;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private String getKey(Class actionClazz) throws InstantiationException, IllegalAccessException{
		// A RequestMapping path takes priority as the key.
		RequestMapping reqMapping = getRequestMapping(actionClazz);
		if(null != reqMapping){
			return reqMapping.path();
		}
		
		// Otherwise the action's superclass must be generic with the message class as its first
		// type argument. That class is built through its no-arg constructor and its unique()
		// becomes the key. A non-generic superclass makes the cast throw, which initAnnotation
		// records as an error.
		Type type = actionClazz.getGenericSuperclass(); 
		ParameterizedType pt = (ParameterizedType) type;
		Class<Message> msgClazz = (Class<Message>)pt.getActualTypeArguments()[0];
		Message reqMsg = msgClazz.newInstance();
		return reqMsg.unique();
	}
	
	private void initDefault(){
		boolean error = false;
		StringBuffer buffer = new StringBuffer("");
		String key;
		String cat = "";
		Iterator<Map.Entry<String, Executor<ChannelEvent>>> it = executorMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Executor<ChannelEvent>> entry = it.next();
			String keyString = entry.getKey();
			// Example: a configured key "a,b" registers the same executor under "a" and "b"; blank
			// pieces are skipped. Pieces are not trimmed, so "a, b" registers " b" with its space.
			String[] keys = keyString.split(",");
			for(String k : keys){
				key = k;
				if(null == key || 0 == key.trim().length()){
					continue ;
				}
				// Duplicates, whether across entries or within one, are collected comma-joined in
				// buffer and reported together after the scan.
				if(contains(key)){
					error = true;
					buffer.append(cat).append(key);
					cat = ",";
				}else{
					putExecutor(key, entry.getValue());
				}
			}
		}
		if(error){
			throw new RuntimeException("ExecutorRouter config error,same command duplicate: "+buffer.toString());
		}
	}
}
