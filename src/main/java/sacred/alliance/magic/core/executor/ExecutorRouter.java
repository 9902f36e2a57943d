/*
 * Service that chooses which Executor should run a given entry.
 */
package sacred.alliance.magic.core.executor;

import sacred.alliance.magic.core.Service;

public interface ExecutorRouter<T> extends Service {
	public Executor<T> route(T entry);
}
