package sacred.alliance.magic.client;

import java.util.Set;

import sacred.alliance.magic.conf.Configable;
import sacred.alliance.magic.core.Message;

/**
 * 代表与一个应用通信的客户端
 */
public interface Client extends Configable{

	/**
	 * 发送一条消息,并得到一条返回消息
	 */
	Message sendMessage(Message message) throws Exception;
	
	/**
	 * 发送一条消息
	 */
	void asynSendMessage(Message message) throws Exception;
	
	/**
	 * 当前客户端对应的目的主机列表
	 */
	Set<String> targetHosts();
}
