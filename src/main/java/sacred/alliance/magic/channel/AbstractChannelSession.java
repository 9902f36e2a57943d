/*
 * Base session that hands lifecycle calls and inbound messages to its ChannelHandler. open
 * forwards to sessionOpened, receive forwards to messageReceived, and failures in receive go to
 * exceptionCaught. Attribute methods and the action key are stubs here, so getAttribute and
 * getActionKey return null unless a subclass overrides them.
 */
package sacred.alliance.magic.channel;

import sacred.alliance.magic.core.IoMode;
import sacred.alliance.magic.core.channel.ChannelHandler;
import sacred.alliance.magic.core.channel.ChannelSession;

/**
 * 提供{@link ChannelSession}的基本实现,提供了基本的链接管理等方法的实现
 *
 */
public abstract class AbstractChannelSession implements ChannelSession {

    protected IoMode ioMode;
    
    protected ChannelHandler handler;
    
	public ChannelHandler getHandler() {
		return handler;
	}

	public void setHandler(ChannelHandler handler) {
		this.handler = handler;
	}

    public IoMode getIoMode() {
		return ioMode;
	}

    @Override
    public void open(){
    	try{
    		handler.sessionOpened(this);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void receive(Object message) {
        try{
        	handler.messageReceived(this, message);
        }catch(Exception e){
        	// If the handler's own exception hook throws, the error is only printed, so receive
        	// never throws to its caller.
        	try {
				handler.exceptionCaught(this, e);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
            
        }
    }

	public void setIoMode(IoMode ioMode) {
		this.ioMode = ioMode;
	}
    
    @Override
    public void setAttribute(String key, Object value){
    	
    }

	@Override
	public Object getAttribute(String key) {
		return null;
	}

	@Override
	public void removeAttribute(String key) {
		
	}

	@Override
	public String getActionKey() {
		return null;
	}
    
    
}
