/*
 * Lifecycle and messaging contract: messages fed through publish are handled by action.
 */
package sacred.alliance.magic.actor;

public interface Actor<T> {
	public void start();
	public void stop();
	public void action(T request);
	public void publish(T request);
}
