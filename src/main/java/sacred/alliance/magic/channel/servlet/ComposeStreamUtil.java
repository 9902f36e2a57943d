/*
 * Reads a binary request body whose length header is either two or four bytes wide and decodes the
 * rest with messageParser. It then hands the message to the handler with a stream session whose
 * reply parser matches the detected header width. doAction is overridden wholesale, so the
 * inherited buildMessage and createSession hooks are stubs returning null that this path never
 * reaches. Both parsers must be set before requests arrive.
 */
package sacred.alliance.magic.channel.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;

import sacred.alliance.magic.channel.servlet.session.AbstractServletSession;
import sacred.alliance.magic.channel.servlet.session.ServletStreamSession;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.MessageParser;
import sacred.alliance.magic.util.ByteUtil;
import sacred.alliance.magic.util.HexDumper;

public class ComposeStreamUtil extends AbstractServletUtil {

	private static final int SHORT_SIZE = 2;
	private static final int INT_SIZE = 4;

	protected MessageParser<byte[], byte[]> messageParser;

	protected MessageParser<byte[], byte[]> message4Parser;

	/**
	 * 接收数据
	 * 
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void doAction(ServletContext servletContext, boolean isPost)
			throws ServletException, IOException {
		try {
			InputStream is = servletContext.getRequest().getInputStream();
			int len = servletContext.getRequest().getContentLength();
			// When the container reports no content length, the number of bytes already available
			// on the stream is used instead.
			if (len <= 0) {
				len = is.available();
			}

			if (len < SHORT_SIZE) {
				return;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] packsize = new byte[INT_SIZE];
			int index = 0;
			int c = -1;
			// Reads at most len bytes and stops early at end of stream; the first four bytes are
			// also copied into packsize for the header check.
			while (index < len && (c = is.read()) != -1) {
				if (index < INT_SIZE) {
					packsize[index] = (byte) c;
				}
				out.write(c);
				index++;
			}
			byte[] data = out.toByteArray();

			// 包头长度等于总长度时为4字节包头，否则为2字节包头
			int seek = SHORT_SIZE;
			// Example: for a 30-byte body whose first four bytes give 30 under
			// ByteUtil.bytesToInt, bytes 4..29 are parsed. Any other value means a two-byte
			// header, and bytes 2..29 are parsed.
			if (len == ByteUtil.bytesToInt(packsize)) {
				seek = INT_SIZE;
			}
			byte[] result = ByteUtil.copyOfRange(data, seek, data.length);
			Message message = messageParser.toMessage(result);

			if (null == message) {
				logger.error("message is null,receiver: "
						+ HexDumper.toHexString(data));
				return;
			}

			if (null != message && logger.isDebugEnabled()) {
				logger.debug("Http Received: " + messageParser.toString(message));
			}

			// The reply is encoded by the parser paired with the detected header width:
			// messageParser for two-byte headers, message4Parser for four-byte ones.
			if (SHORT_SIZE == seek) {
				handler.messageReceived(new ServletStreamSession(handler,
						messageParser, servletContext), message);
			} else {
				handler.messageReceived(new ServletStreamSession(handler,
						message4Parser, servletContext), message);
			}

		} catch (Exception e) {
			logger.error("", e);
		}
	}

	@Override
	protected Message buildMessage(ServletContext servletContext,
			boolean isPost) throws Exception {
		return null;
	}

	@Override
	protected AbstractServletSession createSession(
			ServletContext servletContext) {
		return null;
	}

	public void setMessageParser(MessageParser<byte[], byte[]> messageParser) {
		this.messageParser = messageParser;
	}

	public void setMessage4Parser(MessageParser<byte[], byte[]> message4Parser) {
		this.message4Parser = message4Parser;
	}

}
