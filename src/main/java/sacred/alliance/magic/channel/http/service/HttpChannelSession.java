/*
 * Adapts one HTTP exchange to the channel-session abstraction. Replies passed to write are encoded
 * into the pending response body, which is then sent through the HttpContext. Close and address
 * lookups go to that same context. Encoding or sending failures are reported to the handler's
 * exceptionCaught.
 */
package sacred.alliance.magic.channel.http.service;

import java.util.Collection;

import sacred.alliance.magic.channel.AbstractChannelSession;
import sacred.alliance.magic.channel.http.HttpContext;
import sacred.alliance.magic.channel.http.HttpResponseMessage;
import sacred.alliance.magic.core.IoMode;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.channel.ChannelHandler;
import sacred.alliance.magic.core.codec.MessageParser;

public class HttpChannelSession extends AbstractChannelSession {

	/**
	 * Response header carrying a single Message's unique() value; it is not added for byte arrays
	 * or collections.
	 */
	private static final String CMD_ID_HTTP_HEAD = "__cmdid__";
	
	private HttpContext httpContext;
	private MessageParser<byte[], byte[]> messageParser;
	
	private String actionKey = null;
	
	public HttpChannelSession(ChannelHandler handler, HttpContext httpContext,
			MessageParser<byte[], byte[]> messageParser, String actionKey) {
		this.handler = handler;
		this.httpContext = httpContext;
		this.messageParser = messageParser;
		this.ioMode = IoMode.HTTP_CONNECT;
		this.actionKey = actionKey;
	}
	
	@Override
	public String getActionKey() {
		return this.actionKey;
	}

	/**
	 * Raw byte arrays are appended as they are, with no length prefix.
	 */
	private void appendBody(HttpResponseMessage response, byte[] message) {
		response.appendBody(message);
	}

	/**
	 * Each Message is framed as a parser-built length prefix followed by its encoded bytes; a null
	 * encoding gets a prefix for length 0.
	 */
	private void appendBody(HttpResponseMessage response, Message msg) throws Exception {
		byte[] body = messageParser.fromMessage(msg);
		byte[] head = messageParser.getPackLengthData(null == body ? 0 : body.length);
		response.appendBody(head);
		response.appendBody(body);
	}
	
	@Override
	public void write(Object message) {
		if (null == message) {
			return;
		}
		// Accepts a byte array, a collection mixing byte arrays and Messages, or a single Message.
		// Any other type fails the cast and goes to exceptionCaught before the response is
		// written.
		try {
			HttpResponseMessage response = httpContext.getResponse();
			if (message instanceof byte[]) {
				appendBody(response, (byte[])message);
			}else if (message instanceof Collection) {
				Collection msgList = (Collection) message;
				for (Object o : msgList) {
					if (o instanceof byte[]) {
						appendBody(response, (byte[])o);
						continue;
					}
					Message msg = (Message) o;
					appendBody(response, msg);
				}
			}else {
				Message msg = (Message) message;
				appendBody(response, msg);
				response.addHeader(CMD_ID_HTTP_HEAD, msg.unique());
			}
			httpContext.write(response);
			// Failures in messageSent are only printed, so exceptionCaught sees only encoding and
			// sending errors.
			try {
				handler.messageSent(this, message);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			try {
				handler.exceptionCaught(this, ex);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(HttpContext httpContext) {
		this.httpContext = httpContext;
	}

	@Override
	public void close() {
		httpContext.close();
	}

	@Override
	public String getClientIp() {
		return httpContext.getClientIp();
	}

	@Override
	public String getLocalIp() {
		return httpContext.getLocalIp();
	}
}
