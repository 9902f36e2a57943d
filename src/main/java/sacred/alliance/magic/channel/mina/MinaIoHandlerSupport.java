/*
 * Bridges Mina IoHandler events to a ChannelHandler. Each event fetches one long-connection
 * channel session kept as an attribute of the Mina session, creating it on first use, and passes
 * it on with the event's data. setHandler must be called before events arrive, because the handler
 * is copied into each new channel session as well as called for every event.
 */
package sacred.alliance.magic.channel.mina;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import sacred.alliance.magic.core.IoMode;
import sacred.alliance.magic.core.channel.ChannelHandler;
import sacred.alliance.magic.core.channel.ChannelSession;

/**
 * 将mina接口包装为ChannelSession接口
 *
 */
public class MinaIoHandlerSupport extends IoHandlerAdapter {

	/**
	 * Attribute key under which the wrapping channel session is kept on each IoSession.
	 */
	public static final String CHANNELSESSIONKEY = MinaIoHandlerSupport.class
			.getName()
			+ "C_S_K";

	private ChannelHandler handler;

	/**
	 * 创建通道
	 * 
	 * @param ioMode
	 * @param io
	 * @return
	 */
	private ChannelSession newChannelSession(IoMode ioMode, IoSession io) {
		return new MinaChannelSession(ioMode, handler, io);
	}

	/**
	 * 创建通道
	 * 
	 * @param io
	 * @return
	 */
	private ChannelSession newChannelSession(IoSession io) {
		Object o = io.getAttribute(CHANNELSESSIONKEY);
		if (null == o) {
			// The attribute is read again under a lock on the IoSession, so two threads that fire
			// events at once cannot each create and store a different wrapper.
			synchronized (io) {
				o = io.getAttribute(CHANNELSESSIONKEY);
				if (null != o) {
					return (ChannelSession) o;
				}
				ChannelSession session = newChannelSession(
						IoMode.LONG_CONNECT, io);
				io.setAttribute(CHANNELSESSIONKEY, session);
				return session;
			}
		}
		return (ChannelSession) o;
	}

	/**
	 * @param handler
	 *            the handler to set
	 */
	public void setHandler(ChannelHandler handler) {
		this.handler = handler;
	}

	public void sessionOpened(IoSession io) throws Exception {
		handler.sessionOpened(newChannelSession(io));
	}

	public void sessionClosed(IoSession io) throws Exception {
		handler.sessionClosed(newChannelSession(io));
	}

	/**
	 * The Mina IdleStatus is passed on as a plain Object, which is what MinaChannelHandler
	 * compares against BOTH_IDLE.
	 */
	public void sessionIdle(IoSession io, IdleStatus status) throws Exception {
		handler.sessionIdle(newChannelSession(io), status);
	}

	public void exceptionCaught(IoSession io, Throwable cause) throws Exception {
		handler.exceptionCaught(newChannelSession(io), cause);
	}

	public void messageReceived(IoSession io, Object message) throws Exception {
		handler.messageReceived(newChannelSession(io), message);
	}

	public void messageSent(IoSession io, Object message) throws Exception {
		handler.messageSent(newChannelSession(io), message);
	}

}
