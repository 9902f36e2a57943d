/*
 * Generic single-method hook that receives a result of type T.
 */
package sacred.alliance.magic.core;

public interface Callback<T> {

	public void callback(T result);
}
