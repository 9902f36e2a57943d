/*
 * Builds a new DefaultHttpClient on every call, so callers share no connections or settings.
 */
package sacred.alliance.magic.client.http;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes the per-call http client the http clients send with.
 */
public class HttpClientUtil {

	public static DefaultHttpClient getHttpClient(String url) {
		return new DefaultHttpClient();
	}
}
