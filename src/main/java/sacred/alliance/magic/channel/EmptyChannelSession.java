/*
 * Session that does nothing: writes, attributes and lifecycle calls are ignored, addresses and the
 * action key are null, and its mode is EMPTY_CONNECT.
 */
package sacred.alliance.magic.channel;

import sacred.alliance.magic.core.IoMode;
import sacred.alliance.magic.core.channel.ChannelSession;

public class EmptyChannelSession implements ChannelSession {

	@Override
	public Object getAttribute(String key) {
		return null;
	}

	@Override
	public String getClientIp() {
		return null;
	}

	@Override
	public IoMode getIoMode() {
		return IoMode.EMPTY_CONNECT;
	}

	@Override
	public void open() {
	}

	@Override
	public void receive(Object message) {
	}

	@Override
	public void removeAttribute(String key) {
	}

	@Override
	public void setAttribute(String key, Object value) {
	}

	@Override
	public void setIoMode(IoMode ioMode) {
	}

	/**
	 * Any response written here is dropped, for example a result produced by
	 * DefaultRequestProcessor.
	 */
	@Override
	public void write(Object message) {
	}

	@Override
	public void close() {
	}

	@Override
	public String getLocalIp() {
		return null;
	}

	@Override
	public String getActionKey() {
		return null;
	}

}
