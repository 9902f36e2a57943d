/*
 * Builds one NIO socket connector from injected settings and hands the same instance to every
 * caller. init must run after the setters and before getConnector, which otherwise returns null.
 * Setters called after init no longer affect the built connector.
 */
package sacred.alliance.magic.client.mina;

import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * mina的连接器
 */
public class MinaConnectorFactory implements ConnectorFactory{
	
	/**
	 * 连接事件处理器
	 */
	private IoHandler ioHandler;
	
	/**
	 * 处理链
	 */
	private Map<String,IoFilter> filterMap;
	
	/**
	 * 长连接
	 */
	private IoConnector connector;

	/**
	 * 连接超时
	 */
	private long connectTimeoutMillis = 5000;
	
	/**
	 * 连接通道最大空闲时间(s)
	 */
	private int bothIdleTime = 60 * 3;
	
	/**
	 * Turns off Nagle batching on sessions, so small messages go out at once.
	 */
	private boolean tcpNoDelay = true;
	
	
	public void init(){
		
		connector = new NioSocketConnector();
		if(null != filterMap){
			// Filters are appended in the map's iteration order, so an ordered map is needed when
			// filter order matters.
			Iterator<Map.Entry<String,IoFilter>> it = filterMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String,IoFilter> e = it.next();
				connector.getFilterChain().addLast(e.getKey(), e.getValue());
			}
		}
		connector.setHandler(ioHandler);
		connector.setConnectTimeoutMillis(connectTimeoutMillis);
		((NioSocketConnector)connector).getSessionConfig().setTcpNoDelay(tcpNoDelay);
		// A session idle in both directions for bothIdleTime seconds, 180 by default, raises an
		// idle event to the handler.
		connector.getSessionConfig().setBothIdleTime(bothIdleTime);
	}
	
	@Override
	public IoConnector getConnector(){
		return connector;
	}

	public void setIoHandler(IoHandler ioHandler) {
		this.ioHandler = ioHandler;
	}

	public void setFilterMap(Map<String, IoFilter> filterMap) {
		this.filterMap = filterMap;
	}

	public long getConnectTimeoutMillis() {
		return connectTimeoutMillis;
	}

	public void setConnectTimeoutMillis(long connectTimeoutMillis) {
		this.connectTimeoutMillis = connectTimeoutMillis;
	}

	public void setBothIdleTime(int bothIdleTime) {
		this.bothIdleTime = bothIdleTime;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}
}
