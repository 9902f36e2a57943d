/*
 * Backs an HttpContext with a MINA IoSession. Writing sends an object on the session and closes
 * the session once that write completes, so the connection ends after a single response.
 */
package sacred.alliance.magic.channel.http.mina;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;

import sacred.alliance.magic.channel.http.HttpContext;
import sacred.alliance.magic.channel.http.HttpRequestMessage;
import sacred.alliance.magic.channel.http.HttpResponseMessage;

public class HttpMinaContext extends HttpContext {
	
	private IoSession io;
	
	public HttpMinaContext(HttpRequestMessage request,
			HttpResponseMessage response, IoSession io) {
		super(request, response);
		this.io = io;
	}

	@Override
	public void close() {
		// Passing true asks MINA to close at once, without waiting for pending writes to flush.
		io.close(true);
	}

	@Override
	public String getClientIp() {
		return null;
	}

	@Override
	public String getLocalIp() {
		return null;
	}

	@Override
	public void write(Object message) {
		io.write(message).addListener(IoFutureListener.CLOSE);
	}

	public IoSession getIo() {
		return io;
	}

	public void setIo(IoSession io) {
		this.io = io;
	}
}
