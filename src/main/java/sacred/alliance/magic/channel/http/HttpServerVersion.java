/*
 * Holds the HTTP protocol version string as a shared constant.
 */
package sacred.alliance.magic.channel.http;

public interface HttpServerVersion {
	
	public static final String VERSION = "1.1";
}
