/*
 * Sends a Message as a binary HTTP POST, encoding and decoding through the injected MessageParser.
 * The request body is whatever fromMessage produces. For the reply, the parser reports how many
 * leading bytes are the length prefix, and only the bytes after them are decoded. Timeouts and the
 * default url come from the parent class, and the HTTP client's connection manager is shut down at
 * the end of every call.
 */
package sacred.alliance.magic.client.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.MessageParser;
import sacred.alliance.magic.util.ByteUtil;

/**
 * 业务http通信客户端
 */
public class HttpStreamClient extends HttpClient {

	private final static Logger logger = LoggerFactory
			.getLogger(HttpStreamClient.class);
	
	private static final String contentType = "application/octet-stream";

	private MessageParser<byte[], byte[]> messageParser;

	public HttpStreamClient() {
		super();
	}

	/**
	 * 发送消息,采用http的post方式进行消息的发送
	 */
	@Override
	public Message sendMessage(Message message) throws Exception {
		return sendMessage(message, url);
	}

	@Override
	public Message sendMessage(Message message, String targetUrl)
			throws Exception {

		if (null == message || null == targetUrl
				|| 0 == targetUrl.trim().length()) {

			return null;
		}

		DefaultHttpClient httpclient = null;
		try {

			httpclient = HttpClientUtil.getHttpClient(targetUrl);
			// messageParser must be set before sending, because it is only assigned through the
			// setter.
			byte[] reqData = messageParser.fromMessage(message);

			HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params,
					connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, soTimeout);

			HttpPost httpPost = new HttpPost(targetUrl);
			httpPost.setHeader("Content-Type", contentType);
			httpPost.setEntity(new ByteArrayEntity(reqData));

			HttpResponse response = httpclient.execute(httpPost);

			int code = response.getStatusLine().getStatusCode();
			if (code < 200 || code >= 300) {
				logger.error("httStatus=" + code + " targetUrl=" + targetUrl);
				return null;
			}
			
			byte[] respData = EntityUtils.toByteArray(response.getEntity());
			// The bytes from packLen to the end form the message. With packLen 4 and a 20-byte
			// reply, 16 bytes reach toMessage, and a reply shorter than packLen gives null.
			int packLen = messageParser.getPackLengthPlace(respData);
			if(null == respData || respData.length < packLen){
				return null;
			}

			byte[] result = ByteUtil.copyOfRange(respData,
					packLen, respData.length);
			return messageParser.toMessage(result);

		} finally {
			if (null != httpclient) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	public MessageParser<byte[], byte[]> getMessageParser() {
		return messageParser;
	}

	public void setMessageParser(MessageParser<byte[], byte[]> messageParser) {
		this.messageParser = messageParser;
	}
}
