/*
 * Wraps one MINA session to a single host and port, opened synchronously in the constructor. Both
 * send methods only write to the session and return without waiting for a reply, and sendMessage
 * always returns null. Nothing reconnects, so once the session closes every send throws and a new
 * instance is needed.
 */
package sacred.alliance.magic.client.mina;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;

import sacred.alliance.magic.client.Client;
import sacred.alliance.magic.core.Message;

/**
 * 表现为mina中与sever端建立连接的客户端,不能重用
 */
public class MinaClient implements Client{
	
	public final static String MINA_CLIENT_IO_KEY = "mina_client";
	
	private IoSession ioSession;
	
	private ConnectorFactory connectorFactory;
	
	private String host;
	
	private int port;
	
	private Set<String> targetHosts = new HashSet<String>();
	
	
	
	/**
	 * 当前连接生成一个客户端
	 */
	public MinaClient(ConnectorFactory connectorFactory,String host,int port){
		this.connectorFactory = connectorFactory;
		this.host = host;
		this.port = port;
		targetHosts.clear();
		targetHosts.add(host);
		connect();
	}
	
	private void connect(){
		ConnectFuture future = connectorFactory.getConnector().connect(new InetSocketAddress(this.host,this.port));
		// Blocks until the connect attempt ends, bounded by the connector's own connect timeout. A
		// session that is missing or not connected makes the constructor throw.
		future.awaitUninterruptibly();  
		ioSession = future.getSession();
		checkIoSession();
		// The session holds a reference back to this client under MINA_CLIENT_IO_KEY, so code that
		// has only the session can reach the client.
		ioSession.setAttribute(MINA_CLIENT_IO_KEY, this);
	}
	
	@Override
	public void asynSendMessage(Message message) throws Exception {
		checkIoSession();
		ioSession.write(message);
	}

	@Override
	public Message sendMessage(Message message) throws Exception {
		checkIoSession();
		ioSession.write(message);
		return null;
	}
	
	private void checkIoSession(){
		if(null == ioSession || !ioSession.isConnected()){
			throw new RuntimeException("client is close or is null");
		}
	}
	
	/**
	 * 连接是否还存在
	 */
	public boolean isConnected(){
		return null != ioSession && ioSession.isConnected();
	}
	
	public IoSession getIoSession(){
		return ioSession;
	}
	
	/**
	 * 关闭客户端
	 */
	public void close(){
		if(null != ioSession){
			ioSession.close();
		}
	}

	@Override
	public Set<String> targetHosts() {
		return targetHosts;
	}

	@Override
	public String getConfigFile() {
		return null;
	}

	@Override
	public boolean hotLoadConfig() {
		return false;
	}
}
