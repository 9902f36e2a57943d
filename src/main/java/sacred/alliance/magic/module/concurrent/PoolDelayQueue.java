/*
 * Runs one daemon consumer thread that takes each due value and calls the listeners on that same
 * thread. The optional thread pool is only shut down in stop.
 */
package sacred.alliance.magic.module.concurrent;

import java.util.concurrent.ThreadPoolExecutor;

public class PoolDelayQueue<V> extends AbstractDelayQueue<V> {
	
	private ThreadPoolExecutor threadPool = null;
	/**
	 * Volatile, so an older consumer sees that a restart has replaced it.
	 */
	private volatile Thread task = null;

	public ThreadPoolExecutor getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(ThreadPoolExecutor threadPool) {
		this.threadPool = threadPool;
	}

	public PoolDelayQueue() {
	}

	public PoolDelayQueue(long delayMillsTime) {
		this.delayMillsTime = delayMillsTime;
	}

	@Override
	public void init() {
		// Each start makes a new thread. The loop test on task ends an older thread that is still
		// running.
		task = new Thread(new Task());
		task.setDaemon(true);
		task.start();
	}
	
	@Override
	public void stop() {
		super.stop();
		if(null != task) {
			// Wakes the consumer from take, so it can see that started is false.
			task.interrupt();
		}
		if(null != threadPool) {
			// The pool is shut down here and is not recreated by a later start.
			threadPool.shutdown();
		}
	}
	
	/**
	 * Loops while started; stop wakes it from take, so it then ends.
	 */
	private class Task implements Runnable {
		@Override
		public void run() {
			// 如果启动，就一直执行
			// a consumer that a restart has replaced ends too
			while (started.get() && Thread.currentThread() == task) {
				try {
					V value = take();
					entryHandler(value);					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
