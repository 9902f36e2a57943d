/*
 * Splits the MINA byte stream into length-prefixed packets and hands each body to the factory for
 * decryption and parsing. The bytes of a packet that has not fully arrived are copied into a
 * session attribute and put in front of the next input, so each decode call works on the joined
 * stream.
 */
package sacred.alliance.magic.codec.impl.bytes;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

class MessageBufferDecoder extends ProtocolDecoderAdapter {
	/**
	 * Session attribute key under which the unread tail from the last decode call is kept as a
	 * byte array.
	 */
	private static final String BUF_BYTE = MessageBufferDecoder.class.getName() + "_buf_byte";
	private static final String DECODE_LOCK = MessageBufferDecoder.class.getName() + ".decodeLock";
	private MinaV2CodecFactory codecFactory;
	public MessageBufferDecoder(MinaV2CodecFactory codecFactory) {
		this.codecFactory = codecFactory;
	}
	private void socketDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		IoBuffer buffer = null;
		// The saved tail is removed at once; it is stored again below only if bytes still remain
		// after this call.
		byte[] buf = (byte[]) session.getAttribute(BUF_BYTE);
		session.removeAttribute(BUF_BYTE);
		
		if (null == buf) {
			buffer = in;
		} else {
			// The saved tail goes first, then the new input, and the buffer is flipped for
			// reading; e.g. a 3-byte tail and 10 new bytes give a 13-byte buffer.
			buffer = IoBuffer.allocate(buf.length + in.remaining());
			buffer.setAutoExpand(true);
			buffer.put(buf);
			buffer.put(in);
			buffer.flip();
		}
		while (codecFactory.hasCompleteNetPack(buffer,session)) {
			// getPackLength reads the header with relative reads, so the position now sits at the
			// body. packLen counts the header, so the body is packLen minus placeLen bytes; e.g. a
			// short header of 100 leaves 98 body bytes.
			MinaV2CodecFactory.LenItem lenItem = codecFactory.getPackLength(buffer,codecFactory.needPackHeadData());
			byte[] data = new byte[lenItem.getPackLen()-lenItem.getPlaceLen()];
			buffer.get(data);
			try {
				codecFactory.decodeCompleteNetPack(session, data, lenItem.getPlaceBuffer(), out);
			}finally{
				data = null;
				lenItem.destory();
				lenItem = null;
			}
		}
		
		// a closing session's bytes are dropped: left unread, the codec filter would call decode
		// again for ever
		if (session.isClosing()) {
			buffer.position(buffer.limit());
		}
		// keep the incomplete remainder for the next decode call
		if (buffer.hasRemaining() && !session.isClosing()) {
			byte[] tmpb = new byte[buffer.remaining()];
			buffer.get(tmpb);
			session.setAttribute(BUF_BYTE, tmpb);
			tmpb = null;
		}
		buffer.free();
		buffer = null;
	}
	
	private Object getDecodeLock(IoSession session){
		Object lock = session.getAttribute(DECODE_LOCK);
		if(null != lock){
			return lock;
		}
		synchronized(session){
			lock = session.getAttribute(DECODE_LOCK);
			if(null != lock){
				return lock;
			}
			lock = new byte[0];
			session.setAttribute(DECODE_LOCK,lock);
			return lock;
		}
	}

	@Override
	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		socketDecode(session, in, out);
	}

}
