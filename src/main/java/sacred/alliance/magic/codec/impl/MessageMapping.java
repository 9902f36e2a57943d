/*
 * Resolves a lookup key to its registered Message class once init has built the table.
 */
package sacred.alliance.magic.codec.impl;

import sacred.alliance.magic.core.Message;

public interface MessageMapping {
	public Class<Message> getCommandClass(String commandId) throws ClassNotFoundException;

	public void init() throws Exception;
}
