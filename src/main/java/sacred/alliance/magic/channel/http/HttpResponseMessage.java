/*
 * Collects a reply that HttpMinaCodecFactory's encoder turns into bytes by reading its status,
 * content type, headers and body. Until changed, the defaults give 200 OK with UTF-8 HTML.
 */
package sacred.alliance.magic.channel.http;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP response being built: status, content type, headers and the body appended so far.
 */
public class HttpResponseMessage {

	private HttpStatus httpStatus = HttpStatus.SUCCESS_OK;
	private String contentType = "text/html; charset=utf-8";
	/**
	 * Insertion order is kept, so headers are written in the order they were added; adding a name
	 * twice replaces its value but keeps its first position.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(HttpStatus httpStatus) {
		this.httpStatus = httpStatus;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public byte[] getBody() {
		// Returns a new copy of everything appended so far, so its length is the Content-Length
		// the encoder writes.
		return body.toByteArray();
	}

	public void appendBody(byte[] data) {
		// A null chunk changes nothing.
		if (null != data) {
			body.write(data, 0, data.length);
		}
	}
}
