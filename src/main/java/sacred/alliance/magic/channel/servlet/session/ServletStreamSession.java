/*
 * Writes the reply to a binary request by encoding the Message with the parser chosen by the util
 * that created the session. It sends the bytes as application/octet-stream with their exact
 * length, then notifies the handler. Failures go to the handler's exceptionCaught and are also
 * logged, and the output stream is closed in every case.
 */
package sacred.alliance.magic.channel.servlet.session;

import java.io.BufferedOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.channel.servlet.ServletContext;
import sacred.alliance.magic.core.IoMode;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.channel.ChannelHandler;
import sacred.alliance.magic.core.codec.MessageParser;

public class ServletStreamSession  extends AbstractServletSession{
	
	private static final String CONTENT_TYPE = "application/octet-stream";
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	protected MessageParser<byte[], byte[]> messageParser;

	public ServletStreamSession(ChannelHandler handler, MessageParser<byte[], byte[]> messageParser,ServletContext servletContext) {
		super();
		this.ioMode = IoMode.HTTP_CONNECT;
		this.handler = handler;
		this.messageParser = messageParser;
		this.servletContext = servletContext;
	}

	@Override
	protected void doWrite(Object message) {
		if (null == message) {
			return;
		}
		
		BufferedOutputStream bout =null;
		
		try {

			// Any reply that is not a Message fails here with ClassCastException and is reported
			// through exceptionCaught instead of being written.
			Message msg = (Message) message;
			byte[] ret = messageParser.fromMessage(msg);
			
			servletContext.getResponse().setContentType(CONTENT_TYPE);
			servletContext.getResponse().setContentLength(ret.length);
			
			bout = new BufferedOutputStream(servletContext.getResponse().getOutputStream());
			bout.write(ret);
			bout.flush();
			
			
			// messageSent fires only after the bytes are flushed, so a failed write never reports
			// success.
			handler.messageSent(this,message);
			
			if (null != msg && logger.isDebugEnabled()) {
				logger.debug("Http Sent: " + messageParser.toString(msg));
			}
		} catch (Exception e) {
			try {
				handler.exceptionCaught(this, e);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			logger.error("", e);
		}finally{
			if(null != bout){
				try {
					bout.close();
				} catch (Exception e) {
					
				}
			}
		}
		
	}

}
