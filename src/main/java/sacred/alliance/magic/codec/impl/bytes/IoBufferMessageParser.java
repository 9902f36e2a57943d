/*
 * Turns a received IoBuffer body into a Message by reading its command id, looking up the class
 * mapped to that id and unpacking the body through a DataInputStream over the buffer. Messages go
 * back out through the inherited messageToByteBuffer. The buffer is freed after every parse,
 * whether it succeeds or fails, so a caller must not reuse it.
 */
package sacred.alliance.magic.codec.impl.bytes;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;

import org.apache.mina.core.buffer.IoBuffer;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.ParserException;

public class IoBufferMessageParser extends AbstractBytesMessageParser<IoBuffer,IoBuffer,DataInput,DataOutput> {

	@Override
	public Message toMessage(IoBuffer buf) throws ParserException {
		int commandId = getCommandId(buf);
		DataInputStream dis = new DataInputStream(buf.asInputStream());
		try {
			// The id is turned into its decimal string to look up the mapped class.
			return protoBuffer.unpack(commandId, 
					mapping.getCommandClass(commandId+""),dis);
		}catch(Exception e){
			// Any exception from the lookup or from unpacking is wrapped with the command id, so
			// the log shows which command failed.
			throw new ParserException("parser msg error,commandId="+commandId,e);
		}finally {
			try{dis.close();dis=null;} catch(Exception ex) {}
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
		// This is an absolute read at index 0. A zero short means a 4-byte int length follows, so
		// the header is 2 + 4 = 6 bytes; otherwise the short itself is the length and the header
		// is 2 bytes.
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
