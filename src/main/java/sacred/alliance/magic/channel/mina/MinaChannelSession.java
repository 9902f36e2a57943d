/*
 * Adapts a Mina IoSession to the channel session interface. Writes, closing and attribute calls go
 * straight to the wrapped IoSession, so an attribute set here can be read back from the IoSession
 * directly. Both IP getters return null.
 */
package sacred.alliance.magic.channel.mina;

import org.apache.mina.core.session.IoSession;

import sacred.alliance.magic.channel.AbstractChannelSession;
import sacred.alliance.magic.core.IoMode;
import sacred.alliance.magic.core.channel.ChannelHandler;

/**
 * MinaChannel实现通道
 * 
 *
 */
public class MinaChannelSession extends AbstractChannelSession{
	
	/**
	 * mina io session
	 */
	protected IoSession ioSession;
	

	/**
	 * Fills the inherited ioMode and handler fields as well as the wrapped Mina session.
	 */
	public MinaChannelSession(IoMode ioMode, ChannelHandler handler,IoSession ioSession) {
		this.ioMode = ioMode;
		this.handler = handler;
		this.ioSession = ioSession;
	}

	
	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}



	@Override
	public void write(Object message) {
		ioSession.write(message);
	}

	@Override
	public void close() {
		// close(true) asks Mina to close at once rather than after queued writes have been
		// flushed.
		ioSession.close(true);
	}

	@Override
	public String getClientIp() {
		return null;
	}

	@Override
	public void setAttribute(String key, Object value) {
		ioSession.setAttribute(key, value);
	}

	@Override
	public Object getAttribute(String key) {
		return ioSession.getAttribute(key);
	}


	@Override
	public void removeAttribute(String key) {
		ioSession.removeAttribute(key);
	}


	@Override
	public String getLocalIp() {
		return null;
	}

}
