/*
 * Bundles what a servlet util needs for one request: the request to read, the response to write,
 * and the ServletParameter whose complete() ActionServlet waits on. All three are fixed at
 * construction and returned as given.
 */
package sacred.alliance.magic.channel.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One servlet request and its response; the optional parameter is told when the reply is
 * written.
 */
public class ServletContext {

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final ServletParameter servletParameter;

	public ServletContext(HttpServletRequest request, HttpServletResponse response,
			ServletParameter servletParameter) {
		this.request = request;
		this.response = response;
		this.servletParameter = servletParameter;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public ServletParameter getServletParameter() {
		return servletParameter;
	}
}
