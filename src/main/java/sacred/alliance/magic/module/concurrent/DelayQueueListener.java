/*
 * Called with each value that a delay-queue consumer takes.
 */
package sacred.alliance.magic.module.concurrent;

public interface DelayQueueListener<V> {

	void entryExpired(V value);
}
