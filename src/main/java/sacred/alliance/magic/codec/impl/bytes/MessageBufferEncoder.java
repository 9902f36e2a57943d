/*
 * Writes outgoing objects for a session. Raw IoBuffers and byte arrays are written to the session
 * as they are. Any other object is cast to Message, serialized by the factory's parser and passed
 * through its security encrypt before it goes to the encoder output.
 */
package sacred.alliance.magic.codec.impl.bytes;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

import sacred.alliance.magic.core.Message;

class MessageBufferEncoder implements ProtocolEncoder {
	private MinaV2CodecFactory codecFactory;
	public MessageBufferEncoder(MinaV2CodecFactory codecFactory) {
		this.codecFactory = codecFactory;
	}
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		if(null == message){
			return;
		}
		if(message instanceof IoBuffer){
			IoBuffer buffer = (IoBuffer)message;
			// Buffers and byte arrays use session.write rather than out, so they skip parsing and
			// encryption.
			session.write(buffer);
			return;
		}
		if(message instanceof byte[]){
			byte[] bytes = (byte[]) message;
			IoBuffer buffer = IoBuffer.allocate(bytes.length);
			buffer.put(bytes);
			buffer.flip();
			session.write(buffer);
			bytes = null;
			return;
		}
		Message bean = (Message) message;
		// sendMessage runs before serialization; its Integer result is not used here, and encrypt
		// gets the command id instead.
		codecFactory.getSecurity().sendMessage(bean,session);
		try {
			IoBuffer fromMsg = codecFactory.getMessageParser().fromMessage(bean);
			fromMsg = codecFactory.getSecurity().encrypt(fromMsg,session,(int)bean.getCommandId());
			out.write(fromMsg);
		} catch (Exception ex) {
			// The failure is logged with the message's unique key and class, then rethrown so the
			// filter chain sees it.
			MinaV2CodecFactory.logger.error("fromMessage error,unique=" + bean.unique() + " name=" + bean.getClass().getName(), ex);
			throw ex;
		}
	}
	@Override
	public void dispose(IoSession session) throws Exception {
	}

}
