/*
 * Maps a request URL to an HttpService by exact string lookup, and falls back to the service
 * stored under "/" when no key matches; the HTTP method plays no part.
 */
package sacred.alliance.magic.channel.http;

import java.util.HashMap;
import java.util.Map;

import sacred.alliance.magic.channel.http.service.HttpService;

public class DefaultUrlMapping implements UrlMapping {

	private static final String ROOT_URL = "/";
	
	/**
	 * Keys are compared as whole strings, so "/a" and "/a/" are different keys; setting this to
	 * null makes match return null.
	 */
	private Map<String, HttpService> serviceMap = new HashMap<String, HttpService>();

	public Map<String, HttpService> getServiceMap() {
		return serviceMap;
	}

	public void setServiceMap(Map<String, HttpService> serviceMap) {
		this.serviceMap = serviceMap;
	}

	public DefaultUrlMapping() {
	}

	@Override
	public HttpService match(String method, String url) {
		if (null == url || null == serviceMap) {
			return null;
		}
		HttpService service = serviceMap.get(url);
		if (null != service) {
			return service;
		}
		//根据请求匹配不到，使用默认的根
		return serviceMap.get(ROOT_URL);
	}

	@Override
	public void init() throws Exception {
	
	}

}
