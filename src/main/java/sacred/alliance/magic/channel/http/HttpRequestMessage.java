/*
 * Holds a request as HttpMinaCodecFactory's decoder builds it, with the query string already cut
 * from the url. Every field is set once in the constructor, and getBody hands back the same array,
 * not a copy.
 */
package sacred.alliance.magic.channel.http;

/**
 * One HTTP request: its method, the path of its url, and its body.
 */
public class HttpRequestMessage {

	private final String method;
	private final String url;
	private final byte[] body;

	public HttpRequestMessage(String method, String url, byte[] body) {
		this.method = method;
		this.url = url;
		this.body = body;
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public byte[] getBody() {
		return body;
	}
}
