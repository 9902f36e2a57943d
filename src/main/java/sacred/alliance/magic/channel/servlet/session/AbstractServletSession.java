/*
 * Base session for one HTTP request. Replies go through write, which delegates encoding to doWrite
 * and always calls the request's ServletParameter.complete afterwards, even if doWrite throws.
 * Client and local addresses come from the wrapped request, close does nothing, and the I/O mode
 * is pinned to HTTP_CONNECT.
 */
package sacred.alliance.magic.channel.servlet.session;

import sacred.alliance.magic.channel.AbstractChannelSession;
import sacred.alliance.magic.channel.servlet.ServletContext;
import sacred.alliance.magic.core.IoMode;

public abstract class AbstractServletSession extends AbstractChannelSession {
	
	protected ServletContext servletContext;

	@Override
	public void close() {
		//不做任何操作
	}

	@Override
	public final void setIoMode(IoMode ioMode) {
		// 始终为HTTP连接，忽略参数
		this.ioMode = IoMode.HTTP_CONNECT;
	}

	@Override
	public void write(Object message) {
		try {
			doWrite(message);			
		} finally{
			if(null != servletContext.getServletParameter()){
				servletContext.getServletParameter().complete();
			}
		}
	}
	
	@Override
	public String getClientIp(){
		return servletContext.getRequest().getRemoteAddr();
	}
	
	@Override
	public String getLocalIp(){
		return servletContext.getRequest().getLocalAddr();
	}
	
	protected abstract void doWrite(Object message);

	/**
	 * @return the servletContext
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}
	

}
