/*
 * Keeps entries that share a key in order. Entries with a blank key go straight to the parent;
 * each non-blank key gets a KeyEvent queue that one Task at a time drains on the pool. The events
 * map and a single lock shared by all keys link execute, comsumeTask and Task. While a key's
 * KeyEvent is in the map, later entries for that key go through only if acceptCumulate returns
 * true.
 */
package sacred.alliance.magic.core.executor;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 扩展的按某个key进行顺序执行的执行器
 * 
 * 
 */
public abstract class KeyOrderedExExecutor<T> extends PooledExecutor<T> {

	private Map<String, KeyEvent> events = new ConcurrentHashMap<String, KeyEvent>();

	private Lock lock = new ReentrantLock();

	/**
	 * 重载KEY
	 * 
	 * @param entry
	 * @return
	 */
	public abstract String getKey(T entry);

	/**
	 * 是否接受累计
	 * 
	 * @param entry
	 * @return
	 */
	public abstract boolean acceptCumulate(T entry);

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
			// Example: an entry for key p1 arrives while p1's KeyEvent exists. If acceptCumulate
			// returns false, the entry is dropped without notice; if true, it is passed on. The
			// first entry for a key always passes and creates the KeyEvent.
			boolean acceptCumulate = acceptCumulate(entry);
			boolean exist = false;
			lock.lock();
			try {
				KeyEvent keyEvent = events.get(key);
				exist = null != keyEvent;
				if (!exist || acceptCumulate) {
					add(entry);
					if (!exist) {
						keyEvent = new KeyEvent();
						events.put(key, keyEvent);
					}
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
				// Only the call that finds doingTask false starts a Task; later entries are just
				// appended and picked up by that running Task. The flag stays set on this
				// KeyEvent, and a fresh KeyEvent is created once the Task removes the key.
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

		public T pop() {
			if (0 == size()) {
				return null;
			}
			return entryList.pop();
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
			T entry = null;
			do {
				if (null == entry) {
					lock.lock();
					try {
						entry = keyEvent.pop();
					} finally {
						lock.unlock();
					}
				}

				done(entry);

				// The empty check and the map removal hold the same lock as comsumeTask. An entry
				// queued before the removal is popped here; one queued after finds no KeyEvent and
				// starts a new Task.
				lock.lock();
				try {
					entry = keyEvent.pop();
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
