/*
 * Runs entries on a jetlang fiber. execute publishes each entry to the channel, and startAction
 * subscribes a callback on the fiber that passes every message to mainAction. Both the channel and
 * the fiber must be set before start, and size always reports 0.
 */
package sacred.alliance.magic.core.executor;

import org.jetlang.channels.Channel;
import org.jetlang.core.Callback;
import org.jetlang.fibers.Fiber;

/**
 * 基于<code>jetlang</code>的管道实现
 * 
 *
 */
public class JetlangExecutor<T> extends AbstractExecutor<T> {

	private Channel<T> inChannel;

	private Fiber fiber;

	public void setInChannel(Channel<T> inChannel) {
		this.inChannel = inChannel;
	}

	public void setFiber(Fiber fiber) {
		this.fiber = fiber;

	}

	@Override
	protected void startAction() {
		Callback<T> onRecieve = new Callback<T>() {
			@Override
			public void onMessage(T message) {
				// Exceptions are logged here so that one failing entry does not reach the fiber.
				try {
					mainAction(message);
				} catch (Exception ex) {
					logger.error("execute request error", ex);
				}
			}
		};
		inChannel.subscribe(fiber, onRecieve);
		fiber.start();
	}

	@Override
	protected void stopAction() {
		if (null != fiber) {
			fiber.dispose();
		}
	}

	@Override
	public void execute(T entry) {
		inChannel.publish(entry);
	}
	
	@Override
	public int size(){
		return 0;
	}
}
