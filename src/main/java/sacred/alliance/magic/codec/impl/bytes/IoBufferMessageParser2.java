/*
 * Parses the same way as IoBufferMessageParser, but hands the IoBuffer straight to unpack instead
 * of wrapping it in a stream, as its IoBuffer type arguments require. The buffer is freed in
 * finally whether unpack returns or throws.
 */
package sacred.alliance.magic.codec.impl.bytes;

import org.apache.mina.core.buffer.IoBuffer;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.ParserException;

public class IoBufferMessageParser2 extends AbstractBytesMessageParser<IoBuffer,IoBuffer,IoBuffer,IoBuffer> {

	@Override
	public Message toMessage(IoBuffer buf) throws ParserException {
		int commandId = getCommandId(buf);
		try {
			return protoBuffer.unpack(commandId, 
					mapping.getCommandClass(commandId+""),buf);
		}catch(Exception e){
			throw new ParserException("parser msg error,commandId="+commandId,e);
		}finally {
			buf.free();buf=null;
		}
		
	}

	@Override
	public IoBuffer fromMessage(Message message) throws ParserException {
		return messageToByteBuffer(message);
	}



	@Override
	public int getPackLengthPlace(IoBuffer t) {
		
		if(INT_SIZE==this.getPackLengthPlace()){
			return INT_SIZE;
		}
		// The read at index 0 leaves the position unchanged; a zero short means an int length
		// follows, for a 6-byte header.
		short len = t.getShort(0);
		if(0==len){
			return 6;
		}
		return SHORT_SIZE;
	}
	@Override
	public IoBuffer getPackLengthData(int bodyLength){
		return null;
	}
}
