/*
 * Pairs one request with the response being built for it, and leaves closing, writing and address
 * lookup to a transport subclass. Services fill the response through getResponse and then hand it
 * to write.
 */
package sacred.alliance.magic.channel.http;

public abstract class HttpContext {

	protected HttpRequestMessage request;
	protected HttpResponseMessage response;
	
	public HttpContext(HttpRequestMessage request, HttpResponseMessage response) {
		this.request = request;
		this.response = response;
	}
	
	public abstract void close();
	
	public abstract String getClientIp();

	public abstract String getLocalIp();
	
	public abstract void write(Object message);
	
	public HttpRequestMessage getRequest() {
		return request;
	}

	public void setRequest(HttpRequestMessage request) {
		this.request = request;
	}

	public HttpResponseMessage getResponse() {
		return response;
	}

	public void setResponse(HttpResponseMessage response) {
		this.response = response;
	}
}
