/*
 * Decodes a binary HTTP request body into a Message with the configured MessageParser. It passes
 * the Message to a ChannelHandler through a per-request HttpChannelSession, and later replies are
 * written into the same response through that session. A body that fails to parse gets an
 * internal-server-error response instead. Both handler and messageParser must be set before the
 * first request.
 */
package sacred.alliance.magic.channel.http.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.channel.http.HttpContext;
import sacred.alliance.magic.channel.http.HttpStatus;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.channel.ChannelHandler;
import sacred.alliance.magic.core.codec.MessageParser;

public class DefaultHttpService implements HttpService {

	private static final Logger logger = LoggerFactory.getLogger(DefaultHttpService.class);
	private ChannelHandler handler;
	private MessageParser<byte[], byte[]> messageParser;
	
	private String defaultContentType = "application/octet-stream";
	/**
	 * When true, the request URL becomes the session's action key; otherwise the key stays null.
	 */
	private boolean reqPathMatchAction = false;
	
	@Override
	public void received(HttpContext context) throws Exception {
		Message message= null;
		try {
			byte[] body = context.getRequest().getBody();
			// The parser gives the offset where the payload starts after its length prefix, and
			// only bytes from there to the end are decoded. Example: offset 4 on a 20-byte body
			// yields a 16-byte copy.
			byte[] original = copyOfRange(body, messageParser.getPackLengthPlace(body), body.length);
			message = messageParser.toMessage(original);
		} catch (Exception ex) {
			logger.error("DefaultHttpService received error", ex);
			context.getResponse().setHttpStatus(HttpStatus.SERVER_ERROR_INTERNAL_SERVER_ERROR);
			context.write(context.getResponse());
			return;
		}
		// This is set only after parsing succeeds, so error responses go out without this content
		// type.
		context.getResponse().setContentType(defaultContentType);
		String actionKey = null;
		if (reqPathMatchAction) {
			actionKey = context.getRequest().getUrl();
		}
		handler.messageReceived(
				new HttpChannelSession(handler, context, messageParser, actionKey), message);
	}

	/**
	 * Returns the input itself, not a copy, when the range covers the whole array. An offset past
	 * the end makes newLength negative and throws, and received turns that into a 500 response.
	 */
	private static byte[] copyOfRange(byte[] original, int from, int to) {
		if (0 == from && to == original.length) {
			return original;
		}
		int newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + " > " + to);
		byte[] copy = new byte[newLength];
		System.arraycopy(original, from, copy, 0,
				Math.min(original.length - from, newLength));
		return copy;
	}
	
	public ChannelHandler getHandler() {
		return handler;
	}

	public void setHandler(ChannelHandler handler) {
		this.handler = handler;
	}

	public MessageParser<byte[], byte[]> getMessageParser() {
		return messageParser;
	}

	public void setMessageParser(MessageParser<byte[], byte[]> messageParser) {
		this.messageParser = messageParser;
	}

	public String getDefaultContentType() {
		return defaultContentType;
	}

	public void setDefaultContentType(String defaultContentType) {
		this.defaultContentType = defaultContentType;
	}

	public boolean isReqPathMatchAction() {
		return reqPathMatchAction;
	}

	public void setReqPathMatchAction(boolean reqPathMatchAction) {
		this.reqPathMatchAction = reqPathMatchAction;
	}
}
