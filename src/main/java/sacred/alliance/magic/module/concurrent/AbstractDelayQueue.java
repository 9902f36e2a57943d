/*
 * Wraps a DelayQueue of DelayItems with a lifecycle, a size counter and listeners. start calls the
 * subclass's init once per stopped-to-started change; init is expected to start a consumer that
 * calls take and passes each value to entryHandler. put queues a value with a delay, three minutes
 * by default, and take blocks until the head item is due. stop clears the queue, and destroy also
 * drops it.
 */
package sacred.alliance.magic.module.concurrent;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public  abstract  class AbstractDelayQueue <V> {
	protected DelayQueue<DelayItem<V>> queue = new DelayQueue<DelayItem<V>>();

	// 延期时间 毫秒值
	protected long delayMillsTime = 3 * 60 * 1000;

	/**
	 * Guards init so that repeated start calls do not start more consumers.
	 */
	protected AtomicBoolean started = new AtomicBoolean(false);

	protected List<DelayQueueListener<V>> listeners = new CopyOnWriteArrayList<DelayQueueListener<V>>();

	/**
	 * A counter kept beside the DelayQueue. It rises on put, falls whenever take or poll receives
	 * an item, and is reset by clear and stop.
	 */
	protected AtomicInteger size = new AtomicInteger(0);

	public void setDelayMillsTime(long delayMillsTime) {
		this.delayMillsTime = delayMillsTime;
	}

	/**
	 * Copies the given list, so later changes to it have no effect here.
	 */
	public void setListeners(List<DelayQueueListener<V>> listeners) {
		this.listeners = new CopyOnWriteArrayList<DelayQueueListener<V>>(listeners);
	}

	public void addEventListener(DelayQueueListener<V> listener) {
		listeners.add(listener);
	}

	public void removeEventListener(DelayQueueListener<V> listener) {
		listeners.remove(listener);
	}

	protected abstract void init();
	
	public void start() {
		if (started.compareAndSet(false, true)) {
			init();
		}
	}

	/**
	 * After this the queue is null, so nothing may be put or taken.
	 */
	public void destroy() {
		stop();
		queue = null;
	}

	public void stop() {
		started.set(false);
		clear();
		size.set(0);
	}

	public void put(final V v, final long millsTime) {
		// Null values are dropped without counting them.
		if (null == v) {
			return;
		}

		DelayItem<V> item = new DelayItem<V>(v, millsTime);
		// A consumer can take the item before the count rises, which is why isEmpty also accepts
		// counts below zero.
		queue.add(item);
		size.incrementAndGet();

	}

	public void put(final V v) {
		put(v, delayMillsTime);
	}

	private V check(DelayItem<V> item) {
		if (null == item) {
			return null;
		} else {
			size.decrementAndGet();
			return item.getItem();
		}
	}

	public V take() {
		try {
			DelayItem<V> item = queue.take();
			return check(item);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public V peek() {
		// Looks at the head even when it is not due yet, and leaves the count unchanged.
		DelayItem<V> item = queue.peek();
		return null == item ? null : item.getItem();
	}

	public V poll() {
		// Returns null at once unless an item is already due.
		DelayItem<V> item = queue.poll();
		return check(item);
	}

	public V poll(long timeout, TimeUnit unit) {
		try {
			// Waits up to the timeout for an item to come due, then gives null.
			DelayItem<V> item = queue.poll(timeout, unit);
			return check(item);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void clear() {
		queue.clear();
		size.set(0);
	}

	public boolean isEmpty() {
		return 0 >= size.get();
	}

	public int size() {
		return size.get();
	}

	/**
	 * Listeners are called in order. An exception from one is printed, and the remaining listeners
	 * still get the value.
	 */
	protected void entryHandler(V value) {
		if (null != value) {
			Iterator<DelayQueueListener<V>> it = listeners.iterator();
			while (it.hasNext()) {
				try {
					it.next().entryExpired(value);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
