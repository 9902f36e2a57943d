/*
 * Decodes JSON requests: the POST body, or the URL-decoded query string for GET, is parsed with
 * fastjson into the Message class that messageMapping returns for the command id in the __cmdid__
 * header. Replies go through a ServletJsonSession.
 */
package sacred.alliance.magic.channel.servlet;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import sacred.alliance.magic.channel.servlet.session.AbstractServletSession;
import sacred.alliance.magic.channel.servlet.session.ServletJsonSession;
import sacred.alliance.magic.codec.impl.MessageMapping;
import sacred.alliance.magic.core.Message;

public class ServletJsonUtil extends AbstractServletUtil {

	private static final String	CONTENT_TYPE		= "application/json; charset=UTF-8";

	private static final String	CMD_ID_HTTP_HEAD	= "__cmdid__";

	private MessageMapping		messageMapping;

	@Override
	protected Message buildMessage(ServletContext servletContext, boolean isPost) throws Exception {
		// The JSON content type is set before decoding, so it applies even when no message is
		// built and nothing is written.
		servletContext.getResponse().setContentType(CONTENT_TYPE);

		HttpServletRequest request = servletContext.getRequest();
		String recvStr="";
		if(isPost){
			StringBuffer buffer = new StringBuffer();
			 String line = null;
			 BufferedReader reader = request.getReader();
			 // Lines are concatenated without their line breaks, which JSON only treats as
			 // whitespace between tokens.
			 while((line = reader.readLine()) != null)
			     buffer.append(line);
			 recvStr = buffer.toString();
		}else{
			recvStr = null == request.getQueryString() ? null : URLDecoder.decode(request.getQueryString(), "UTF-8");
		}
		String commandId = servletContext.getRequest().getHeader(CMD_ID_HTTP_HEAD);
		// A missing or blank command id returns null, which doAction treats as nothing to
		// dispatch.
		if(null==commandId||0==commandId.trim().length()){
			logger.error("not config commandId for: "+recvStr);
			return null;
		}
		Class<Message>clazz = messageMapping.getCommandClass(commandId);
		return JSON.parseObject(recvStr, clazz);
	}

	@Override
	protected AbstractServletSession createSession(ServletContext servletContext) {
		return new ServletJsonSession(handler,servletContext);
	}

	public void setMessageMapping(MessageMapping messageMapping) {
		this.messageMapping = messageMapping;
	}

}
