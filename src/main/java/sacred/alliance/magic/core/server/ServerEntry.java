package sacred.alliance.magic.core.server;

import sacred.alliance.magic.core.Service;

/**
 * 服务入口接口
 */
public interface ServerEntry extends Service {

	/**
	 * 返回协议类型
	 */
	public String protocol();

	/**
	 * 获取完整的服务URI
	 */
	public String getURI();

}
