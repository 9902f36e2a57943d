/*
 * Converts between Message objects and strings through an injected ProtoBuffer codec. An incoming
 * message is a string array: element 0 picks the message class through the inherited mapping, and
 * element 1 is the body unpacked into that class. setProtoBuffer must be called before
 * initProtobufPackage or any conversion. Codec failures are wrapped in ParserException.
 */
package sacred.alliance.magic.codec.impl.xml;

import org.project.protobuf.codec.ProtoBuffer;

import sacred.alliance.magic.codec.impl.AbstractMessageParser;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.ParserException;

/**
 * Xml转换类
 */
public class XmlMessageParser extends AbstractMessageParser<String[], String> {

	ProtoBuffer<String, String> protoBuffer;


	public String fromMessage(Message msg) throws ParserException {
		try {
			return protoBuffer.pack(msg, null);
		} catch (Exception ex) {
			throw new ParserException("parser msg error,unique=" + msg.unique(), ex);
		}

	}


	/**
	 * The array must hold at least two elements: the command key first, then the body.
	 */
	public Message toMessage(String[] message) throws ParserException {
		try {
			Class<Message> clazz = mapping.getCommandClass(message[0]);
			return protoBuffer.unpack(clazz, message[1]);
		} catch (Exception ex) {
			throw new ParserException("parser msg error " + message[0] + " " + message[1], ex);
		}
	}

	protected void initProtobufPackage(String packagePath, int maxSleeping) throws Exception {
		// A null or blank package path returns without initialising the codec.
		if (null == packagePath || 0 == packagePath.trim().length()) {
			return;
		}
		this.protoBuffer.init(packagePath, maxSleeping);
	}

	public void setProtoBuffer(ProtoBuffer<String, String> protoBuffer) {
		this.protoBuffer = protoBuffer;
	}

	public String toString(Message msg) {
		return protoBuffer.toString(msg);
	}

	@Override
	public String getPackLengthData(int bodyLength) {
		return null;
	}

	@Override
	public int getPackLengthPlace(String[] message) {
		return 0;
	}
}
