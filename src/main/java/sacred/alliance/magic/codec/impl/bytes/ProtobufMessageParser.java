/*
 * Converts between Message objects and byte arrays in two layers. The outer pack, a command id
 * plus payload, is handled by ProtobufPackMessageCodec. The payload itself is encoded by a
 * protobuf Codec that ProtobufProxy creates for the class mapped to that id. The parser also
 * builds the length header in front of a packet: a short, or a zero short followed by an int when
 * the length is too large for the short.
 */
package sacred.alliance.magic.codec.impl.bytes;

import com.baidu.bjf.remoting.protobuf.Codec;
import com.baidu.bjf.remoting.protobuf.ProtobufProxy;

import sacred.alliance.magic.codec.impl.AbstractMessageParser;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.ParserException;
import sacred.alliance.magic.util.ByteUtil;

public class ProtobufMessageParser extends AbstractMessageParser<byte[],byte[]> {
	ProtobufPackMessageCodec packCodec = new ProtobufPackMessageCodec();

	@Override
	public Message toMessage(byte[] t) throws ParserException {
		try {
			ProtobufPackMessage packMsg = packCodec.decode(t);
			// On decode, the class is looked up by the decimal string of the pack's numeric id.
			Class<Message> clazz = mapping.getCommandClass(String.valueOf(packMsg.getId()));
			Codec<Message> msgCodec = ProtobufProxy.create(clazz);
			return msgCodec.decode(packMsg.getData());
		}catch(Exception ex){
			throw new ParserException("ProtobufMessageParser toMessage error", ex);
		}
	}

	@Override
	public byte[] fromMessage(Message message) throws ParserException {
		try {
			// On encode, the class is looked up by message.unique(), while the pack id comes from
			// getCommandId.
			Class<Message> clazz = mapping.getCommandClass(message.unique());
			Codec<Message> msgCodec = ProtobufProxy.create(clazz);
			byte[]  data = msgCodec.encode(message);
			ProtobufPackMessage packMsg = new ProtobufPackMessage();
			packMsg.setId(message.getCommandId());
			packMsg.setData(data);
			
			return packCodec.encode(packMsg);
		}catch(Exception ex){
			throw new ParserException("ProtobufMessageParser fromMessage error", ex);
		}
	}
	
	@Override
	public String toString(Message message){
		if(null == message){
			return "";
		}
		return message.toString();
	}

	@Override
	protected void initProtobufPackage(String packagePath, int maxSleeping) throws Exception {
		
	}

	@Override
	public void init() throws Exception {
		
	}

	@Override
	public int getPackLengthPlace(byte[] t) {
		if(INT_SIZE==getPackLengthPlace()){
			return INT_SIZE;
		}
		// A zero short at offset 0 means an int length follows, for a 6-byte header.
		short len = ByteUtil.bytesToShort(t,0);
		if(0==len){
			return 6;
		}
		return SHORT_SIZE;
	}

	@Override
	public byte[] getPackLengthData(int bodyLength){
		if(INT_SIZE==getPackLengthPlace()){
			return ByteUtil.intToBytes(bodyLength);
		}
		
		// A length up to USHORT_MAXVALUE is cast to a short. Values above 32767 read back as
		// negative, and the reader masks them to unsigned.
		if(bodyLength <= USHORT_MAXVALUE){
			return ByteUtil.shortToBytes((short) bodyLength);
		}
		
		// a zero short marks that an int length follows
		byte[] bytes = new byte[6];
		ByteUtil.shortPushBytes(bytes, 0, (short) 0);
		ByteUtil.intPushBytes(bytes, SHORT_SIZE, bodyLength);
		return bytes;
	}

}
