/*
 * Base for services that answer with text. A subclass builds the body string from the context, and
 * this class encodes it, appends it to the response and writes it. Any exception from the subclass
 * becomes an internal-server-error response, sent without appending a body.
 */
package sacred.alliance.magic.channel.http.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.channel.http.HttpContext;
import sacred.alliance.magic.channel.http.HttpStatus;

public abstract class SimpleHttpService implements HttpService {

	private static final Logger logger = LoggerFactory.getLogger(SimpleHttpService.class);
	
	private String encoding = "UTF-8";
	private String defaultContentType = "text/html; charset=utf-8";
	
	public abstract String getStringBody(HttpContext context);
	
	@Override
	public void received(HttpContext context) throws Exception {
		String body = null;
		try {
			// The type is set before the subclass runs, so getStringBody can still change it on
			// the response.
			context.getResponse().setContentType(defaultContentType);
			body = getStringBody(context);
		} catch (Exception ex) {
			logger.error("SimpleHttpService received error", ex);
			context.getResponse().setHttpStatus(HttpStatus.SERVER_ERROR_INTERNAL_SERVER_ERROR);
			context.write(context.getResponse());
			return;
		}
		// A null body is sent as an empty one instead of failing.
		if (null == body) {
			body = "";
		}
		context.getResponse().appendBody(body.getBytes(encoding));
		context.write(context.getResponse());
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getDefaultContentType() {
		return defaultContentType;
	}

	public void setDefaultContentType(String defaultContentType) {
		this.defaultContentType = defaultContentType;
	}
}
