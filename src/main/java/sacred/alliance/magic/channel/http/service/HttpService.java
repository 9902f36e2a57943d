/*
 * Entry point that receives a routed request together with its context.
 */
package sacred.alliance.magic.channel.http.service;

import sacred.alliance.magic.channel.http.HttpContext;

public interface HttpService {

	public void received(HttpContext context) throws Exception;
}
