/*
 * Configures and binds an injected MINA acceptor to socketAddress. The steps run in order: each
 * filter from filterMap is appended to the chain, NIO-only settings are applied, the both-idle
 * time and the handler are set, and the acceptor is bound. The acceptor, handler, address and
 * filters all come from setters and must be set before start. start returns once binding is done.
 * The started flag makes start and stop act only on a real state change, and stop unbinds and
 * disposes the acceptor.
 */
package sacred.alliance.magic.core.server;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaServer implements ServerEntry {
	private Logger logger = LoggerFactory.getLogger(getClass());

	private IoHandler handler;

	private IoAcceptor acceptor;

	private SocketAddress socketAddress;

	/**
	 * Filters are appended with addLast in the map's iteration order, so the map type decides
	 * chain order. It must be non-null because init iterates it without a check.
	 */
	private Map<String, IoFilter> filterMap;

	/**
	 * Idle time for IdleStatus.BOTH_IDLE in seconds, 120 by default.
	 */
	private int bothIdleTime = 120;
	
	/**
	 * Applied only when the acceptor is a NioSocketAcceptor.
	 */
	private int backlog = 500;

    /**
     * Decides whether tcpNoDelay is applied at all; when false the session config keeps its
     * existing TCP_NODELAY setting.
     */
    private boolean useTcpNoDelay = false;

    private boolean tcpNoDelay = false;

	private String serverName = "mina Server";

	private AtomicBoolean started = new AtomicBoolean(false);

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public IoHandler getHandler() {
		return handler;
	}

	public void setHandler(IoHandler handler) {
		this.handler = handler;
	}

	public IoAcceptor getAcceptor() {
		return acceptor;
	}

	public void setAcceptor(IoAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	public void setSocketAddress(SocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	public Map<String, IoFilter> getFilterMap() {
		return filterMap;
	}

	public void setFilterMap(Map<String, IoFilter> filterMap) {
		this.filterMap = filterMap;
	}

	private void init() {
		try {

			// The filter chain is built before bind, so the first sessions already pass through
			// every filter.
			Iterator<Map.Entry<String, IoFilter>> it = filterMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, IoFilter> e = it.next();
				acceptor.getFilterChain().addLast(e.getKey(), e.getValue());
			}
			if (acceptor instanceof NioSocketAcceptor) {
				((NioSocketAcceptor)acceptor).setBacklog(backlog);
				if(this.isUseTcpNoDelay()){
					((NioSocketAcceptor)acceptor).getSessionConfig().setTcpNoDelay(this.isTcpNoDelay());
				}
			}
			acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, bothIdleTime);
			acceptor.setHandler(handler);
			// An IOException from bind is rethrown as RuntimeException after logging; started is
			// already true by then.
			acceptor.bind(socketAddress);
		} catch (IOException e) {
			logger.error("initialize the " + getServerName() + " exception", e);
			throw new RuntimeException(e);
		}
	}

	public void start() {
		// start returns once the acceptor is bound, without blocking the caller.
		if (started.compareAndSet(false, true)) {
			this.init();
			if (logger.isDebugEnabled())
				logger.debug(getServerName() + " started ");
		}
	}

	public void stop() {
		if (started.compareAndSet(true, false)) {
			if (null != acceptor) {
				// The acceptor is unbound first so the address is released, then disposed.
				acceptor.unbind();
				acceptor.dispose();
			}
			if (logger.isDebugEnabled())
				logger.debug(getServerName() + " stoped");
		}
	}

	@Override
	public void setArgs(Object args) {
	}

	@Override
	public String getURI() {
		return null;
	}

	public void setBothIdleTime(int bothIdleTime) {
		this.bothIdleTime = bothIdleTime;
	}

	public int getBothIdleTime() {
		return bothIdleTime;
	}

	@Override
	public final String protocol() {
		return "socket";
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	public boolean isUseTcpNoDelay() {
        return useTcpNoDelay;
    }

    public void setUseTcpNoDelay(boolean useTcpNoDelay) {
        this.useTcpNoDelay = useTcpNoDelay;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }
}
