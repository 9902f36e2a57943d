package sacred.alliance.magic.core;

/**
 * The connection transport kinds.
 */
public enum IoMode {
	HTTP_CONNECT, LONG_CONNECT, SHORT_CONNECT, JMS_CONNECT, ICE_CONNECT, EMPTY_CONNECT,
}
