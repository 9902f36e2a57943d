/*
 * Bridges Netty 3 upstream events to a ChannelHandler. Received messages, disconnects and
 * exceptions each wrap the event's channel in a new long-connection session and pass it on.
 * Nothing is cached, so two events on the same channel get different wrapper objects.
 */
package sacred.alliance.magic.channel.netty;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.DefaultExceptionEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import sacred.alliance.magic.core.IoMode;
import sacred.alliance.magic.core.channel.ChannelHandler;
import sacred.alliance.magic.core.channel.ChannelSession;

public class NettyIoHandlerSupport extends SimpleChannelUpstreamHandler {

	private ChannelHandler handler;

	public void setHandler(ChannelHandler handler) {
		this.handler = handler;
	}

	private ChannelSession newChannelSession(IoMode ioMode, Channel io) {
		return new NettyChannelSession(ioMode, handler, io);
	}

	private ChannelSession newChannelSession(Channel io) {
		return newChannelSession(IoMode.LONG_CONNECT, io);
	}

	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		try {
			handler.messageReceived(newChannelSession(e.getChannel()), e.getMessage());
		} catch (Exception e1) {
			// The error goes to the handler's exception path, as Netty's own errors do.
			exceptionCaught(ctx, new DefaultExceptionEvent(e.getChannel(), e1));
		}
	}
	
	
	/**
	 * A disconnect, rather than a channel close, is what gets reported to the handler as the
	 * session closing.
	 */
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		handler.sessionClosed(newChannelSession(e.getChannel()));
	}
	
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		try {
			handler.exceptionCaught(newChannelSession(e.getChannel()), e.getCause());
		} catch (Exception e1) {
			// An exception the handler throws here is only printed, so it does not re-enter this
			// path or reach Netty.
			e1.printStackTrace();
		}
	}

}
