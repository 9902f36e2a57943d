/*
 * Base for HTTP entry points that turn a servlet request into a Message and pass it to a shared
 * ChannelHandler, together with a session for that request. doAction drives the flow: a subclass
 * decodes the request in buildMessage and wraps the request context in createSession. setHandler
 * must be called before any request, since both entry points dereference handler. received skips
 * decoding for callers that already hold a session and a message.
 */
package sacred.alliance.magic.channel.servlet;

import java.io.IOException;

import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.channel.servlet.session.AbstractServletSession;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.channel.ChannelHandler;
import sacred.alliance.magic.core.channel.ChannelSession;

public abstract class AbstractServletUtil {

	protected final Logger		logger	= LoggerFactory.getLogger(getClass());
	
	protected ChannelHandler handler;

	/**
	 * @param handler
	 *            the handler to set
	 */
	public void setHandler(ChannelHandler handler) {
		this.handler = handler;
	}

	/**
	 * 接收数据
	 * 
	 */
	public void doAction(ServletContext servletContext, boolean isPost) throws ServletException, IOException{
		// Every exception, including any thrown by the handler, is logged and swallowed here, so
		// the servlet caller never sees a failure.
		try {
			Message message = buildMessage(servletContext,isPost);
			if (null == message) {
				return;
			}
			
			handler.messageReceived(createSession( servletContext), message);
			
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	public void received(ChannelSession session,Message message) throws ServletException, IOException{
		try {
			if (null == message) {
				return;
			}
			
			handler.messageReceived(session, message);
			
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * 构建消息
	 * @param servletContext
	 * @param isPost
	 * @return
	 */
	protected abstract Message buildMessage(ServletContext servletContext, boolean isPost)throws Exception;
	
	/**
	 * 构建Session
	 * @param servletContext
	 * @return
	 */
    protected abstract AbstractServletSession createSession(ServletContext servletContext);
}
