/*
 * Sends a Message as a JSON HTTP POST and reads the reply back as the message class that its
 * command id maps to. The one-argument send uses the inherited url, and the two-argument form
 * takes any target. Connection and socket timeouts also come from the parent. A client is obtained
 * for each call, and its connection manager is shut down when the call ends, whether it returns or
 * throws.
 */
package sacred.alliance.magic.client.http;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.codec.impl.MessageMapping;
import sacred.alliance.magic.core.Message;

/**
 * 采用json格式进行数据传输的http客户端
 */
public class HttpJsonClient extends HttpClient{

	private final static Logger logger = LoggerFactory.getLogger(HttpJsonClient.class);
	
	private static final String CONTENT_TYPE_PRE = "application/json;charset=";
	
	private String charsetName = "UTF-8";
	
	private MessageMapping messageMapping;
	
	/**
	 * 发送消息,采用http的post方式进行消息的发送
	 */
	@Override
	public Message sendMessage(Message message) throws Exception {
		return sendMessage(message,url);
	}
	
	@Override
	public Message sendMessage(Message message,String targetUrl) throws Exception {
		
		// A null message or a blank target gives null, and no request is sent.
		if(null == message 
				|| null == targetUrl
				|| 0 == targetUrl.trim().length()){
			
			return null;
		}
		
		DefaultHttpClient httpclient = null;
		try {
			
			httpclient = HttpClientUtil.getHttpClient(targetUrl);
			String json = JSON.toJSONString(message);
			byte[] reqData = json.getBytes(charsetName);
			
			HttpParams params = httpclient.getParams();
	        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
	        HttpConnectionParams.setSoTimeout(params, soTimeout);
	        
	        HttpPost httpPost = new HttpPost(targetUrl);
	        httpPost.setHeader("Content-Type", CONTENT_TYPE_PRE + charsetName);
	        httpPost.setHeader("__cmdid__", message.unique());
	        httpPost.setEntity(new ByteArrayEntity(reqData));

			HttpResponse response = httpclient.execute(httpPost);
			
			int code = response.getStatusLine().getStatusCode();
			// Any status outside 200–299 is logged and gives null instead of an exception.
			if(code < 200 || code >= 300){
				logger.error("httStatus=" + code + " targetUrl=" + targetUrl);
				return null;
			}

			String respJson = EntityUtils.toString(response.getEntity(), charsetName);
			// The reply class comes from the __cmdid__ response header. Without that header, the
			// body is first parsed as a plain Message just to read unique(), and then parsed again
			// as the mapped class.
			Header header = response.getFirstHeader("__cmdid__");
			String commandId = null;
			if(null == header){
				Message respMsg = JSON.parseObject(respJson, Message.class);
				commandId = respMsg.unique();
			}else{
				commandId = header.getValue();
			}
			return JSON.parseObject(respJson, messageMapping.getCommandClass(commandId));

		} finally {
			if(null != httpclient){
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
	
	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public void setMessageMapping(MessageMapping messageMapping) {
		this.messageMapping = messageMapping;
	}

	public String getCharsetName() {
		return charsetName;
	}

	public MessageMapping getMessageMapping() {
		return messageMapping;
	}

}
