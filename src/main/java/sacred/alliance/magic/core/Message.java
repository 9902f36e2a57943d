/*
 * Base message with a short command id; unique() turns that id into a decimal string, which
 * parsers and action factories use as their lookup key.
 */
package sacred.alliance.magic.core;

public class Message extends Item {
	/**
	 * 2Byte,short
	 */
	protected short commandId;

	public short getCommandId() {
		return commandId;
	}

	public void setCommandId(short commandId) {
		this.commandId = commandId;
	}

	public String commandName() {
		return "";
	}

	public String unique() {
		return String.valueOf(commandId);
	}




}
