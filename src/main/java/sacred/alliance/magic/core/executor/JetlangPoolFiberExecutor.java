/*
 * Jetlang executor that builds its own fiber on a new thread pool at start, sized by the three
 * setters. On stop it disposes the fiber through the parent and then shuts the pool down. Defaults
 * are 2 core threads, 16 maximum threads and a 60000 ms keep-alive.
 */
package sacred.alliance.magic.core.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetlang.fibers.Fiber;
import org.jetlang.fibers.PoolFiberFactory;

public class JetlangPoolFiberExecutor<T> extends JetlangExecutor<T> {

	private int corePoolSize = 2;

	private int maximumPoolSize = 16;

	private long keepAliveMillisTime = 60 * 1000L;

	private ExecutorService serv = null;

	@Override
	public void setFiber(Fiber fiber) {
		// The fiber is always built in startAction, so a fiber supplied from outside is refused;
		// startAction sets it through super.setFiber instead.
		throw new RuntimeException(
				"the fiber can set in JetlangPoolFiberExecutor,pls set the pool paramters");
	}

	@Override
	protected void startAction() {
		// SynchronousQueue holds no tasks, so when all maximumPoolSize threads are busy,
		// CallerRunsPolicy runs the task on the thread that submitted it. The pool settings are
		// read only here, so set them before start.
		serv = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
				keepAliveMillisTime, TimeUnit.MILLISECONDS,
				new SynchronousQueue(), new ThreadPoolExecutor.CallerRunsPolicy());
		PoolFiberFactory fact = new PoolFiberFactory(serv);
		Fiber fiber = fact.create();
		super.setFiber(fiber);
		super.startAction();
	}

	@Override
	protected void stopAction() {
		super.stopAction();

		if (null != serv) {
			serv.shutdown();
		}
	}

	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}

	public void setKeepAliveMillisTime(long keepAliveMillisTime) {
		this.keepAliveMillisTime = keepAliveMillisTime;
	}

}
