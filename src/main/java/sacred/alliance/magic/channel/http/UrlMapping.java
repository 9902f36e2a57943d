/*
 * Contract for choosing an HttpService from a request's method and URL, plus a setup hook.
 */
package sacred.alliance.magic.channel.http;

import sacred.alliance.magic.channel.http.service.HttpService;

public interface UrlMapping {

	public HttpService match(String method, String url);
	
	public void init() throws Exception;
}
