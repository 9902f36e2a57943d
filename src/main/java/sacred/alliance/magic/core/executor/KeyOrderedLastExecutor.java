/*
 * Orders entries by key like the other key-ordered executors, but when several entries for one key
 * are waiting, only the newest is run and the older ones are discarded. Blank-key entries go to
 * the parent. Each other key has a KeyEvent queue, and one Task per key keeps taking the latest
 * queued entry until the queue is empty. All keys share one lock and the events map.
 */
package sacred.alliance.magic.core.executor;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 扩展的按某个key进行顺序，只处理最后数据的执行器
 * 
 *
 */
public abstract class KeyOrderedLastExecutor<T> extends PooledExecutor<T> {

	private Map<String, KeyEvent> events = new ConcurrentHashMap<String, KeyEvent>();

	private Lock lock = new ReentrantLock();



	/**
	 * 重载KEY
	 * 
	 * @param entry
	 * @return
	 */
	public abstract String getKey(T entry);



	private void add(T entry) {
		super.execute(entry);
	}

	@Override
	public final void execute(T entry) {
		if(null == entry){
			return;
		}

		String key = getKey(entry);
		if (isEmpty(key)) {
			add(entry);
		} else {
			boolean exist = false;
			lock.lock();
			try {
				KeyEvent keyEvent = events.get(key);
				exist = null != keyEvent;
				// Unlike the cumulating variant, every entry is passed on here; the map entry only
				// marks the key as active.
				add(entry);
				if (!exist) {
					keyEvent = new KeyEvent();
					events.put(key, keyEvent);
				}
			} finally {
				lock.unlock();
			}
		}
	}

	public int getEventKeyNum() {
		return events.size();
	}

	@Override
	protected void stopAction() {
		super.stopAction();

		events.clear();
	}

	private boolean isEmpty(String str) {
		return null == str || 0 == str.trim().length();
	}

	@Override
	protected void comsumeTask(ThreadPoolExecutor threadPool, T entry) {
		String key = getKey(entry);
		if (isEmpty(key)) {
			super.comsumeTask(threadPool, entry);
		} else {
			boolean doTask = false;
			KeyEvent keyEvent = null;
			lock.lock();
			try {
				keyEvent = events.get(key);
				if (null == keyEvent) {
					keyEvent = new KeyEvent();
					events.put(key, keyEvent);
				}
				// Only the caller that finds doingTask false starts a Task; every other caller
				// only enqueues its entry.
				if (!keyEvent.isDoingTask()) {
					doTask = true;
					keyEvent.setDoingTask(true);
				}
				keyEvent.put(entry);
			} finally {
				lock.unlock();
			}
			if (doTask) {
				threadPool.execute(new Task(key, keyEvent, lock));
			}
		}
	}
	
	

	private void done(T entry) {
		try {
			if (null != entry) {
				mainAction(entry);
			}
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	/**
	 * 事件对象
	 * 
	 *
	 */
	public class KeyEvent {
		/** 按key添加的实体序列 */
		private LinkedList<T> entryList = new LinkedList<T>();

		/** 是否正在执行中 */
		private boolean doingTask = false;

		public void release() {
			entryList.clear();
		}

		private T pop() {
			if (0 == size()) {
				return null;
			}
			return entryList.pop();
		}
		
		/**
		 * Pops the whole queue and returns its final element, or null when the queue is empty.
		 * Example: with a, b, c queued, it returns c and leaves the queue empty, so a and b never
		 * run.
		 */
		public T last(){
			T preItem = null;
			do{
				T t = pop();
				if(null == t ){
					break;
				}
				preItem = t;
			}while(true);
			return preItem;
		}

		public void put(T entry) {
			if (null == entry) {
				return;
			}
			entryList.add(entry);
		}

		public int size() {
			return entryList.size();
		}

		public boolean isDoingTask() {
			return doingTask;
		}

		public void setDoingTask(boolean doingTask) {
			this.doingTask = doingTask;
		}

	}

	/**
	 * 处理任务
	 * 
	 *
	 */
	private class Task implements Runnable {

		private String key;
		private KeyEvent keyEvent;
		private Lock lock;

		public Task(String key, KeyEvent keyEvent, Lock lock) {
			this.key = key;
			this.keyEvent = keyEvent;
			this.lock = lock;
		}

		@Override
		public void run() {
			//获取最后一条
			T entry = null;
			do {
				if (null == entry) {
					lock.lock();
					try {
						entry = keyEvent.last();
					} finally {
						lock.unlock();
					}
				}

				done(entry);

				lock.lock();
				try {
					// Entries queued while done was running are collapsed to the newest one.
					// Finding none under the lock ends the Task and removes the key, so the next
					// entry for that key builds a new KeyEvent and Task.
					entry = keyEvent.last();
					if (null == entry) {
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
