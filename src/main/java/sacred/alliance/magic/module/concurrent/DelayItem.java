/*
 * Lets any object wait in a DelayQueue. The due time is fixed from System.nanoTime when the item
 * is made, getDelay counts down to it and goes negative once it is due, and compareTo orders items
 * by due time.
 */
package sacred.alliance.magic.module.concurrent;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * An item that becomes due a given number of milliseconds after it was made.
 */
public class DelayItem<T> implements Delayed {

	private final T item;
	private final long dueNanos;

	public DelayItem(T item, long delayMillis) {
		this.item = item;
		// A delayMillis of 1500 puts the due time 1,500,000,000 ns after construction.
		this.dueNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMillis);
	}

	public T getItem() {
		return item;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(dueNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
	}

	@Override
	public int compareTo(Delayed other) {
		if (other instanceof DelayItem) {
			return Long.compare(dueNanos, ((DelayItem<?>) other).dueNanos);
		}
		// An item of another Delayed type is compared by its remaining delay.
		return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
	}
}
