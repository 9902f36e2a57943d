/*
 * Starts a Netty server: a ServerBootstrap over an NIO channel factory with two cached thread
 * pools, the injected pipeline factory and optional bootstrap options. It binds socketAddress and
 * keeps the resulting channel. start has no guard, so every call creates a new bootstrap and binds
 * again. getURI returns null and setArgs ignores its argument.
 */
package sacred.alliance.magic.core.server;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * NettyServer
 */
public class NettyServer implements ServerEntry {

	private SocketAddress socketAddress;
	private ChannelPipelineFactory pipelineFactory;
	/**
	 * Keys are Netty bootstrap option names, such as "child.tcpNoDelay"; null skips setOptions.
	 */
	private Map<String, Object> options;
	private ServerBootstrap bootstrap;
	private Channel channel;

	public void start() {
		// The two cached pools serve as the boss and worker executors.
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));

		bootstrap.setPipelineFactory(pipelineFactory);

		if (null != options) {
			bootstrap.setOptions(options);
		}

		// bind returns the bound channel and throws ChannelException if the address cannot be
		// bound.
		channel = bootstrap.bind(socketAddress);

	}

	/**
	 * Closes the bound channel and releases both pools, which frees the port.
	 */
	@Override
	public void stop() {
		if (null != channel) {
			channel.close().awaitUninterruptibly();
		}
		if (null != bootstrap) {
			bootstrap.releaseExternalResources();
		}
	}

	@Override
	public String getURI() {
		return null;
	}

	public String protocol() {
		return "socket";
	}

	@Override
	public void setArgs(Object args) {
		
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	public void setSocketAddress(SocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	public ChannelPipelineFactory getPipelineFactory() {
		return pipelineFactory;
	}

	public void setPipelineFactory(ChannelPipelineFactory pipelineFactory) {
		this.pipelineFactory = pipelineFactory;
	}

	public Map<String, Object> getOptions() {
		return options;
	}

	public void setOptions(Map<String, Object> options) {
		this.options = options;
	}

}
