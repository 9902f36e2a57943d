/*
 * Marks a Mina session as HTTP by storing a fixed value under a fixed attribute key, and can test
 * for that mark or remove it.
 */
package sacred.alliance.magic.channel.mina;

import org.apache.mina.core.session.IoSession;

/**
 * http标记
 * 
 *
 */
public class MinaHttpUtil {

	private static final String HTTP_IO_KEY = "http_io_key";
	private static final String HTTP_IO_VALUE = "1";

	/**
	 * 是否http请求
	 * 
	 * @param session
	 * @return
	 */
	public static boolean isHttp(IoSession session) {
		Object httpio = session.getAttribute(HTTP_IO_KEY);
		if (null == httpio) {
			return false;
		}
		// Compares string forms, so any other value stored under the key reads as false, as does a
		// missing one.
		return HTTP_IO_VALUE.equals(httpio.toString());
	}

	/**
	 * 设置为http请求
	 * 
	 * @param session
	 */
	public static void setHttp(IoSession session) {
		session.setAttribute(HTTP_IO_KEY, HTTP_IO_VALUE);
	}

	/**
	 * 删除标记
	 * 
	 * @param session
	 */
	public static void removeHttp(IoSession session) {
		session.removeAttribute(HTTP_IO_KEY);
	}
}
