/*
 * Acts as the MINA handler for HTTP. Each decoded request must use GET or POST; it is then
 * resolved to an HttpService through the UrlMapping and handed to that service wrapped in an
 * HttpMinaContext. A rejected request gets an empty response with an error status, and the session
 * closes after that write.
 */
package sacred.alliance.magic.channel.http.mina;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

import sacred.alliance.magic.channel.http.HttpRequestMessage;
import sacred.alliance.magic.channel.http.HttpResponseMessage;
import sacred.alliance.magic.channel.http.HttpStatus;
import sacred.alliance.magic.channel.http.UrlMapping;
import sacred.alliance.magic.channel.http.service.HttpService;

public class MinaHttpHandlerSupport extends IoHandlerAdapter {

	private UrlMapping urlMapping;
	
	public UrlMapping getUrlMapping() {
		return urlMapping;
	}

	public void setUrlMapping(UrlMapping urlMapping) {
		this.urlMapping = urlMapping;
	}

	/**
	 * Returns null when no mapping is configured, and messageReceived turns that into a not-found
	 * response.
	 */
	private HttpService getService(String method, String url) {
		if (null == urlMapping) {
			return null;
		}
		return urlMapping.match(method, url);
	}

	@Override
	public void messageReceived(IoSession io, Object message) throws Exception {
		// The cast needs the filter chain to deliver HttpRequestMessage objects; any other type
		// throws ClassCastException.
		HttpRequestMessage request = (HttpRequestMessage) message;
		HttpResponseMessage response = new HttpResponseMessage();
		// only GET and POST are supported
		if (!request.getMethod().equals("GET")
				&& !request.getMethod().equals("POST")) {
			write(io, response, HttpStatus.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return;
		}
		HttpService httpService = getService(request.getMethod(),
				request.getUrl());
		if (null == httpService) {
			write(io, response, HttpStatus.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		// Nothing is written here, so from this point the service must call write on the context
		// itself.
		HttpMinaContext httpContext = new HttpMinaContext(request, response, io);
		httpService.received(httpContext);
	}

	private void write(IoSession io, HttpResponseMessage response, HttpStatus httpStatus) {
		if (null != httpStatus) {
			response.setHttpStatus(httpStatus);
		}
		io.write(response).addListener(IoFutureListener.CLOSE);
	}
}
