/*
 * Runs entries that share a key in arrival order, using a KeyOrderedSupport that must be set
 * before start. Each key maps to a list in the events map. The first entry creates the list and
 * starts one Task to drain it. Later entries are appended only if accept allows; otherwise
 * ignoreNotify runs for them on the pool.
 */
package sacred.alliance.magic.core.executor;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 可进行按key进行顺序处理的执行器
 * 扩展,按key是否接受数据进行拒绝
 * 
 *
 */
public class KeyOrderedExecutor<T> extends PooledExecutor<T>{
	
	private Map<String,LinkedList<T>> events = new ConcurrentHashMap<String,LinkedList<T>>();
	
	private KeyOrderedSupport<T> keyOrderedSupport;
	
	private Lock lock = new ReentrantLock();
	
	public int getEventKeyNum(){
		return events.size();
	}
	
	public void setKeyOrderedSupport(KeyOrderedSupport<T> keyOrderedSupport) {
		this.keyOrderedSupport = keyOrderedSupport;
	}

	@Override
	protected void startAction() {		
		if(null == keyOrderedSupport){
			throw new RuntimeException("keyOrderedSupport must set ");
		}
		super.startAction();
	}

	@Override
	protected void stopAction() {
		super.stopAction();
		
		events.clear();
	}
	
	@Override
	protected void comsumeTask(ThreadPoolExecutor threadPool,T entry) {
		String key = getKey(entry);
		// A null or blank key, which is also what getKey returns when no support is set, skips
		// ordering and uses the parent's handling.
		if(null == key || 0 == key.trim().length()){
			super.comsumeTask(threadPool,entry);
		} else {
			boolean doTask = false;
			lock.lock();
			try {
				LinkedList<T> list = events.get(key);
				if (null == list) {
					list = new LinkedList<T>();
					list.add(entry);
					events.put(key, list);
					doTask = true;
				} else {
					// Example: while key k's list exists, accepted entries e2 and e3 are appended
					// and run after e1 by the same Task. A rejected entry never reaches
					// mainAction.
					if (null == keyOrderedSupport
							|| keyOrderedSupport.accept(entry)) {
						list.add(entry);
					} else {
						// 不接受,扔到线程池去通知
						threadPool.execute(new IgnoreNotifyTask(entry));
					}
				}
			} finally {
				lock.unlock();
			}
			if(doTask){
				//新建一个任务
				threadPool.execute(new Task(key,lock));
			}
		}
	}
	
	private String getKey(T entry) {
		if(null == keyOrderedSupport){
			return "";
		}
		return keyOrderedSupport.getKey(entry);
	}
	
	private T pop(String key){
		LinkedList<T> list = events.get(key);
		if(null == list || 0 == list.size() ){
			return null;
		}
		return list.pop();
	}
	
	private void done(T entry) {
		try{
			if(null != entry){
				mainAction(entry);
			}
		}catch(Exception ex){
			logger.error("",ex);			
		}
	}
	
	
	private class IgnoreNotifyTask implements Runnable{
		
		private T entry;

		public	IgnoreNotifyTask(T entry){
			this.entry = entry;
		}
		
		@Override
		public void run() {
			if(null != entry && null != keyOrderedSupport){
				keyOrderedSupport.ignoreNotify(entry);
			}
		}
	}
	
	/**
	 * 顺序任务
	 * 
	 *
	 */
	private class Task implements Runnable{
		
		private String key;
		private Lock lock;
		
		public Task(String key,Lock lock){
			this.key = key;
			this.lock = lock;
		}

		@Override
		public void run() {
			T entry = null;
			do {
				if (null == entry) {
					lock.lock();
					try {
						entry = pop(key);
					} finally {
						lock.unlock();
					}
				}
				done(entry);
				lock.lock();
				try {
					// Finding nothing and removing the key happen under the lock that comsumeTask
					// uses. An entry added before the removal is popped here; one added after
					// creates a new list and a new Task.
					entry = pop(key);
					if(null == entry){
						//移除这个事件的处理
						events.remove(key);
						break;
					}
				} finally {
					lock.unlock();
				}
			} while (true);
		}
		
	}

}
