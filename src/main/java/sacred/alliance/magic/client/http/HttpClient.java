/*
 * Base for clients that post a Message to a url and read one back. Subclasses supply the send
 * itself. This class answers the rest of the Client contract with the url's host, no config file
 * and no hot reload.
 */
package sacred.alliance.magic.client.http;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import sacred.alliance.magic.client.Client;
import sacred.alliance.magic.core.Message;

/**
 * 采用http的post方式与一个应用通信的客户端
 */
public abstract class HttpClient implements Client {

	protected String url;

	protected int connectionTimeout = 3000;

	protected int soTimeout = 3000;

	/**
	 * 向指定的url发送一条消息,并得到一条返回消息
	 */
	public abstract Message sendMessage(Message message, String targetUrl) throws Exception;

	/**
	 * http方式总是等待返回,返回消息被丢弃
	 */
	@Override
	public void asynSendMessage(Message message) throws Exception {
		sendMessage(message);
	}

	@Override
	public Set<String> targetHosts() {
		// The set holds at most one host and is empty when no url is set. URI.create throws
		// IllegalArgumentException for a malformed url, and a url without a host part adds null.
		Set<String> hosts = new HashSet<String>();
		if (null != url) {
			hosts.add(URI.create(url).getHost());
		}
		return hosts;
	}

	@Override
	public String getConfigFile() {
		return null;
	}

	@Override
	public boolean hotLoadConfig() {
		return false;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}
}
