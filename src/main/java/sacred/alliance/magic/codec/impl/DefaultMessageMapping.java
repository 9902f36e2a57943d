/*
 * Maps command ids to Message classes from an injected set instead of a package scan, keying each
 * class by the unique() of a fresh instance made in init.
 */
package sacred.alliance.magic.codec.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;

public class DefaultMessageMapping implements MessageMapping {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	Map<String, Class<Message>> classMap = new HashMap<String, Class<Message>>();

	private Set<Class<Message>> messageClassSet = new HashSet<Class<Message>>();

	public void setMessageClassSet(Set<Class<Message>> messageClassSet) {
		this.messageClassSet = messageClassSet;
	}

	public Class<Message> getCommandClass(String commandId) throws ClassNotFoundException {
		Class<Message> clazz = classMap.get(commandId);
		// A miss is only logged, and the caller gets null instead of an exception.
		if (clazz == null) {
			logger.error("class Name not found. commandId=" + commandId);
		}
		return clazz;
	}

	public void init() throws Exception {
		// A null set leaves the table empty, so every later lookup misses.
		if (null == messageClassSet) {
			return;
		}
		for (Class<Message> clazz : messageClassSet) {
			Message message = clazz.newInstance();
			classMap.put(message.unique(), clazz);
		}
	}
}
