/*
 * Base for actors driven by a jetlang channel: publish pushes a message in, and after start each
 * message reaches action on the fiber. Exceptions from action are printed and swallowed, and stop
 * disposes the fiber if one is set.
 */
package sacred.alliance.magic.actor;

import org.jetlang.channels.Channel;
import org.jetlang.core.Callback;
import org.jetlang.fibers.Fiber;

public abstract class AbstractActor<T> implements Actor<T> {
	protected Channel<T> inChannel;
	protected Fiber fiber;
	public AbstractActor(){
	}
	public Channel<T> getInChannel() {
		return inChannel;
	}
	public void setInChannel(Channel<T> inChannel) {
		this.inChannel = inChannel;
	}
	public Fiber getFiber() {
		return fiber;
	}
	public void setFiber(Fiber fiber) {
		this.fiber = fiber;
	}
	@Override
	public void publish(T message){
		inChannel.publish(message);
	}
	public void start() {
		Callback<T> onRecieve = new Callback<T>() {
			@Override
			public void onMessage(T message) {
				try{
					action(message);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		};
		// Both inChannel and fiber must be set before start, otherwise this throws a
		// NullPointerException.
		inChannel.subscribe(fiber, onRecieve);
		fiber.start();
	}

	public void stop() {
		if(null != fiber){
			fiber.dispose();
		}
	}
	
}
