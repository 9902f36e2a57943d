/*
 * Measures how late SingleThreadDelayQueue delivers. A producer thread puts 2000 timestamps, each
 * with a 5000 ms delay, and the listener computes each value's lateness. After the last one, it
 * prints how many were late and the total lateness. The main thread sleeps forever, because the
 * consumer thread is a daemon and would not keep the JVM alive.
 */
package sacred.alliance.magic.module.concurrent;

public class Main {

	private static int max = 2000;

	/**
	 * Keeps the total of 2000, because the producer counts max down to 0.
	 */
	private static int max1 = max;

	private static int index = 0;

	private static long times = 5000;

	private static int result = 0;

	private static long delay = 0;

	public static void main(String[] args) {
		final SingleThreadDelayQueue<Long> pdq = new SingleThreadDelayQueue<Long>(times);
		pdq.addEventListener(new DelayQueueListener<Long>() {
			@Override
			public void entryExpired(Long value) {
				index++;
				long now = System.currentTimeMillis();
				// For example, a value put at t and delivered at t+5003 gives 3.
				long v = (now - value) - times;
				if (0 != v) {
					result++;
					delay += v;
					System.out.println("----------" + v);
				}
				if (index == max1) {
					System.out.println("================================" + result + "  " + delay);
				}
			}
		});

		pdq.start();

		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				while (max > 0) {
					pdq.put(System.currentTimeMillis());
					max--;
				}
			}
		});
		task.start();

		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
