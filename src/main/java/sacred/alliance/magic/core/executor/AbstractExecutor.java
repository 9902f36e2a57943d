/*
 * Base for executors. start and stop flip an atomic flag and call the subclass hooks once per
 * change of state. mainAction runs one entry through the processor and then the two callbacks.
 * Subclasses decide how entries are queued and which threads call mainAction.
 */
package sacred.alliance.magic.core.executor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.channel.RequestProcessor;
import sacred.alliance.magic.core.Callback;

/**
 * 执行器的基类
 * 
 * 具体类,需要自行实现是否需要缓存队列,执行工作线程等
 *
 */
public abstract class AbstractExecutor<T> implements Executor<T> {
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/** 是否已启动 */
	protected AtomicBoolean started = new AtomicBoolean(false);
	
	private RequestProcessor<T> processor;
	
	/** 处理完毕后的回调  */
	private Callback<T> callback;
	/** 无论是否异常都会回调该方法 */
	private Callback<T> finallyCallback;
	
	@Override
	public void setCallback(Callback<T> callback) {
		this.callback = callback;
	}
	
	@Override
	public void setFinallyCallback(Callback<T> callback){
		this.finallyCallback = callback;
	}

	@Override
	public boolean isRunning() {
		return started.get();
	}

	@Override
	public void start() {
		// compareAndSet lets only the change from false to true call startAction, so a second
		// start does nothing; stop works the same way in reverse.
		if(started.compareAndSet(false, true)){
			startAction();
		}
	}

	@Override
	public void stop() {
		if(started.compareAndSet(true, false)){
			stopAction();
		}
	}
	
	
	/**
	 * 启动
	 */
	protected abstract void startAction();
	
	protected abstract void stopAction();
	
	/**
	 * 执行处理
	 */
	protected  void mainAction(T event) {
		// The success callback runs only when the processor returns normally. Any Exception,
		// including one from that callback or the NullPointerException from an unset processor, is
		// logged and not rethrown. finallyCallback sits outside the catch, so an exception it
		// throws reaches the caller.
		try{
			processor.executeRequest(event);
			if(null != callback){
				callback.callback(event);
			}
		}catch(Exception e){
			logger.error("execute request error",e);
		}finally {
			//不管是什么情况，都回调
			if(null != finallyCallback){
				finallyCallback.callback(event);
			}
		}
	}
	

	public void setProcessor(RequestProcessor<T> processor) {
		this.processor = processor;
	}

	@Override
	public void monitorPrint() {
	}

	@Override
	public void addCumulate(String key) {
	}
}
