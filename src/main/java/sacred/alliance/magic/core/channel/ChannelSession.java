/*
 * Declares one network session: open, write, receive and close it, read the client and local
 * addresses, hold an IO mode and string-keyed attributes, and give an action key.
 */
package sacred.alliance.magic.core.channel;

import sacred.alliance.magic.core.IoMode;

public interface ChannelSession {

	public void open();
	
	public void write(Object object);
	
	public void receive(Object object);
	
	public void close();
	
	public void setIoMode(IoMode ioMode);
	
	public IoMode getIoMode();
	
	public String getClientIp();
	
	public String getLocalIp();
	
	public void setAttribute(String key, Object object);
	
	public Object getAttribute(String key);
	
	public void removeAttribute(String key);
	
	public String getActionKey();
	
	

}
