/*
 * Adapts a Netty 3 Channel to the channel session interface by sending writes and closes to the
 * channel. Both IP getters return null.
 */
package sacred.alliance.magic.channel.netty;

import org.jboss.netty.channel.Channel;

import sacred.alliance.magic.channel.AbstractChannelSession;
import sacred.alliance.magic.core.IoMode;
import sacred.alliance.magic.core.channel.ChannelHandler;

/**
 * Netty Socket连接API通道实现
 * 
 *
 */
public class NettyChannelSession extends AbstractChannelSession {

	/**
	 * netty通道
	 */
	private Channel nettyChannel;

	public NettyChannelSession(IoMode ioMode, ChannelHandler handler,
			Channel nettyChannel) {
		this.ioMode = ioMode;
		this.handler = handler;
		this.nettyChannel = nettyChannel;
	}

	public Channel getNettyChannel() {
		return nettyChannel;
	}

	public void setNettyChannel(Channel nettyChannel) {
		this.nettyChannel = nettyChannel;
	}

	@Override
	public void write(Object message) {
		// Netty queues the write and returns a future that is dropped here, so this call does not
		// wait for the send to finish.
		nettyChannel.write(message);
	}

	@Override
	public void close() {
		nettyChannel.close();
	}

	@Override
	public String getClientIp() {
		return null;
	}

	@Override
	public String getLocalIp() {
		return null;
	}

}
