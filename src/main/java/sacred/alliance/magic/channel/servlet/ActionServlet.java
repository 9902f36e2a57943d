/*
 * Bridges servlet GET and POST into an AbstractServletUtil. Both go through doAction and differ
 * only in the isPost flag. The servlet thread then blocks on a latch until the ServletParameter's
 * complete() releases it.
 */
package sacred.alliance.magic.channel.servlet;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sacred.alliance.magic.core.spring.SpringContext;

/**
 * Hands each request to the AbstractServletUtil bean named by the request's servlet path (a util
 * named "/stream" serves the mapping "/stream"). Executors may write the reply on another thread,
 * so the request is held until the session's write completes it, or for at most WAIT_MILLIS.
 */
public class ActionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final long WAIT_MILLIS = 5000;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doAction(request, response, false);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doAction(request, response, true);
	}

	private void doAction(HttpServletRequest request, HttpServletResponse response, boolean isPost)
			throws ServletException, IOException {
		// The servlet path is used as the bean name, so each mapped path needs a bean of exactly
		// that name in the Spring context.
		AbstractServletUtil util = (AbstractServletUtil) SpringContext.getInstance().getApplicationContext()
				.getBean(request.getServletPath());
		// A new latch is made for each request; with a count of 1, the first complete() releases
		// the wait.
		final CountDownLatch written = new CountDownLatch(1);
		util.doAction(new ServletContext(request, response, new ServletParameter() {
			public void complete() {
				written.countDown();
			}
		}), isPost);
		try {
			// The wait ends after WAIT_MILLIS even if complete() was never called, and the
			// container then finishes the response.
			written.await(WAIT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the container's thread still sees it.
			Thread.currentThread().interrupt();
		}
	}
}
