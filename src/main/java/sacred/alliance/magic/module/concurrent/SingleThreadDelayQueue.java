package sacred.alliance.magic.module.concurrent;

/**
 * Delivers expired values to listeners on one named daemon thread.
 */
public class SingleThreadDelayQueue<V> extends AbstractDelayQueue<V> {

	private volatile Thread daemonThread = null;
	
	public SingleThreadDelayQueue() {
	}

	public SingleThreadDelayQueue(long delayMillsTime) {
		this.delayMillsTime = delayMillsTime;
	}

	@Override
	protected void init() {
		Runnable daemonTask = new Runnable() {
			@Override
			public void run() {
				daemonCheck();
			}
		};
		daemonThread = new Thread(daemonTask);
		daemonThread.setDaemon(true);
		daemonThread.setName("SigtonThreadDelayQueue Daemon");
		daemonThread.start();

	}

	/**
	 * Also wakes the consumer from take, so that it ends and a later start runs only the new one.
	 */
	@Override
	public void stop() {
		super.stop();
		if (null != daemonThread) {
			daemonThread.interrupt();
		}
	}

	/**
	 * Exceptions are swallowed so one bad value never ends the loop, which stops only when started
	 * is false or a restart has replaced this consumer.
	 */
	private void daemonCheck() {
		while (started.get() && Thread.currentThread() == daemonThread) {
			try {
				V value = take();
				entryHandler(value);
			} catch (Exception ex) {

			}
		}
	}

}
