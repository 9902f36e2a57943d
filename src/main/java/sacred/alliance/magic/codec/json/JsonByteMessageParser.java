/*
 * Converts Messages to and from JSON bytes with fastjson, using a configurable charset that
 * defaults to UTF-8. Decoding parses the text twice: first as a plain Message to read its unique
 * key, then as the class the mapping returns for that key, so the subclass's own fields are
 * filled. Encoding serialises the message object as it stands.
 */
package sacred.alliance.magic.codec.json;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;

import sacred.alliance.magic.codec.impl.AbstractMessageParser;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.ParserException;

public class JsonByteMessageParser extends AbstractMessageParser<byte[], byte[]> {

	private String encoding = "UTF-8";

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}



	public Message toMessage(byte[] t) throws ParserException {
		try {
			String json = new String(t, encoding);
			Message msg = JSON.parseObject(json, Message.class);
			// JSON text that parses to null, such as the literal null, returns null rather than
			// throwing.
			if (null == msg) {
				return null;
			}
			// For example, a body whose command id is 1001 gives the key "1001", and the second
			// parse targets the class mapped to that key.
			Class<Message> clazz = mapping.getCommandClass(msg.unique());
			return JSON.parseObject(json, clazz);
		} catch (Exception e) {
			throw new ParserException("parser msg error ", e);
		}
	}


	public byte[] fromMessage(Message msg) throws ParserException {
		String json = JSON.toJSONString(msg);
		try {
			return json.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void initProtobufPackage(String packagePath, int maxSleeping) throws Exception {

	}

	@Override
	public byte[] getPackLengthData(int bodyLength) {
		return null;
	}

	@Override
	public int getPackLengthPlace(byte[] t) {
		return 0;
	}


	public String toString(Message msg) {

		return msg.toString();
	}
}
