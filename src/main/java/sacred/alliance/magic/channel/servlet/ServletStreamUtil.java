/*
 * Decodes a binary request body into a Message with a single MessageParser and dispatches it
 * through the inherited doAction. The ServletStreamSession it creates encodes replies with the
 * same parser. The parser's getPackLengthPlace gives how many leading header bytes to skip, so the
 * parser must be set before any request.
 */
package sacred.alliance.magic.channel.servlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import sacred.alliance.magic.channel.servlet.session.AbstractServletSession;
import sacred.alliance.magic.channel.servlet.session.ServletStreamSession;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.MessageParser;
import sacred.alliance.magic.util.ByteUtil;
import sacred.alliance.magic.util.HexDumper;

public class ServletStreamUtil extends AbstractServletUtil {

	protected MessageParser<byte[], byte[]> messageParser;

	/**
	 * @param messageParser
	 *            the messageParser to set
	 */
	public void setMessageParser(MessageParser<byte[], byte[]> messageParser) {
		this.messageParser = messageParser;
	}

	@Override
	public Message buildMessage(ServletContext servletContext, boolean isPost) throws Exception {
		InputStream is = servletContext.getRequest().getInputStream();
		int len = servletContext.getRequest().getContentLength();
		// With no declared content length, the bytes currently available stand in; bodies shorter
		// than the header are ignored.
		if (len <= 0)
			len = is.available();
		if (len < messageParser.getPackLengthPlace())
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int seek = 0;
		int c = -1;
		// 包头字节全为0时，实际包头比解析器的包头更长
		boolean moreShortLen = true;
		// Header bytes are dropped rather than buffered, and the loop only records whether any of
		// them is nonzero. Example: with a two-byte header reading 00 00, data still starts with
		// four further header bytes, which are cut off before parsing.
		while (seek < len && (c = is.read()) != -1) {
			seek++;
			if (seek > messageParser.getPackLengthPlace()) {
				out.write(c);
			} else {
				if (moreShortLen && c != 0)
					moreShortLen = false;
			}
		}
		byte[] data = out.toByteArray();
		Message message = null;
		if (moreShortLen) {
			message = messageParser.toMessage(ByteUtil.copyOfRange(data, 4, data.length));
		} else {
			message = messageParser.toMessage(data);
		}
		if (null == message) {
			logger.error("message is null,receiver: " + HexDumper.toHexString(data));
			return null;
		}

		if (null != message && logger.isDebugEnabled()) {
			logger.debug("Http Received: " + messageParser.toString(message));
		}
		return message;
	}

	@Override
	protected AbstractServletSession createSession(ServletContext servletContext) {
		return new ServletStreamSession(handler,messageParser,servletContext);
	}

}
