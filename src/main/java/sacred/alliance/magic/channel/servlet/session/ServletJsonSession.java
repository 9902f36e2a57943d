/*
 * Writes the reply to a JSON request. A Message is serialised with fastjson and its unique() value
 * is echoed in the __cmdid__ response header, while any other object is sent as its toString text.
 * The body goes out as UTF-8 with an exact content length, and the handler is then told through
 * messageSent, or through exceptionCaught if writing fails.
 */
package sacred.alliance.magic.channel.servlet.session;

import com.alibaba.fastjson.JSON;

import java.io.BufferedOutputStream;
import java.io.IOException;

import sacred.alliance.magic.channel.servlet.ServletContext;
import sacred.alliance.magic.core.IoMode;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.channel.ChannelHandler;

public class ServletJsonSession extends AbstractServletSession{

	private static final String CMD_ID_HTTP_HEAD = "__cmdid__"; 
	private static final String CONTENT_TYPE = "application/json; charset=UTF-8";
	
	public ServletJsonSession(ChannelHandler handler,ServletContext servletContext) {
		super();
		this.ioMode = IoMode.HTTP_CONNECT;
		this.handler = handler;
		this.servletContext = servletContext;
	}
	@Override
	protected void doWrite(Object message) {
		if (null == message) {
			return;
		}
		
		BufferedOutputStream bout =null;
		
		try {
			String ret="";
			if(message instanceof Message){
				Message msg = (Message)message;
				ret = JSON.toJSONString(msg);
				servletContext.getResponse().addHeader(CMD_ID_HTTP_HEAD, msg.unique());
			}else{
				ret = message.toString();
			}
			
			
			// The content length is the UTF-8 byte count, not the character count: "é" is one char
			// but two bytes.
			byte[] data = ret.getBytes("UTF-8");
			servletContext.getResponse().setContentType(CONTENT_TYPE);
			servletContext.getResponse().setContentLength(data.length);
			
			bout = new BufferedOutputStream(servletContext.getResponse().getOutputStream());
			bout.write(data);
			bout.flush();
			
			handler.messageSent(this, message);
		} catch (Exception e) {
			try {
				handler.exceptionCaught(this, e);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		}finally{
			if(null != bout){
				try {
					bout.close();
				} catch (IOException e) {
					
				}
			}
		}
		
	}

}
