/*
 * Callback that AbstractServletSession.write fires once a reply has been written.
 */
package sacred.alliance.magic.channel.servlet;

public interface ServletParameter {
	void complete();
}
