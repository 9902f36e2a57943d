/*
 * Builds the shared encoder and decoder and holds the framing rules they use. A frame starts with
 * a length header of the parser's configured size. With an int header, the int is the length. With
 * a short header, a non-zero short read unsigned is the length, and a zero short is followed by an
 * int length. The length includes the header itself. hasCompleteNetPack checks the header and
 * closes the session on a length out of range, getPackLength then consumes the header, and
 * decodeCompleteNetPack decrypts and parses the body.
 */
package sacred.alliance.magic.codec.impl.bytes;

import java.net.SocketAddress;

import org.apache.mina.core.buffer.CachedBufferAllocator;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.MessageParser;

public class MinaV2CodecFactory implements ProtocolCodecFactory{
	public static final Logger logger = LoggerFactory.getLogger(MinaV2CodecFactory.class);
	protected static final int SHORT_SIZE = 2;
	protected static final int INT_SIZE = 4;
	private final ProtocolEncoder encoder;
	private final ProtocolDecoder decoder;
	/**
	 * True only after the constructor has installed a CachedBufferAllocator.
	 */
	private boolean cachedBufferAllocator = false;
	protected MessageParser<IoBuffer,IoBuffer> messageParser;
	protected MinaSecurity<IoBuffer,IoBuffer,byte[],byte[],Boolean,Integer> security;
	public boolean isCachedBufferAllocator() {
		return cachedBufferAllocator;
	}
	
	public void setMessageParser(MessageParser<IoBuffer,IoBuffer> messageParser) {
		this.messageParser = messageParser;
	}
	public void setSecurity(MinaSecurity<IoBuffer,IoBuffer,byte[],byte[],Boolean,Integer> security) {
		this.security = security;
	}
	
	/**
	 * Falls back to the shared DefaultEmptySecurity instance when none was set, so the encoder and
	 * decoder work without a configured security.
	 */
	public MinaSecurity<IoBuffer,IoBuffer,byte[],byte[],Boolean,Integer> getSecurity(){
		if(null != security){
			return security;
		}
		return DefaultEmptySecurity.getInstance();
	}
	public MessageParser<IoBuffer,IoBuffer> getMessageParser(){
		return messageParser;
	}
	/**
	 * A length at or above this closes the session. With the default Integer.MAX_VALUE, only a
	 * length equal to it is rejected.
	 */
	protected int recvMaxPackLength = Integer.MAX_VALUE;
	
	public void setRecvMaxPackLength(int recvMaxPackLength) {
		this.recvMaxPackLength = recvMaxPackLength;
	}
	public MinaV2CodecFactory(int maxPoolSize, int maxCachedBufferSize,MessageParser<IoBuffer,IoBuffer> messageParser) {
		// setAllocator is static, so the pooled allocator applies to every IoBuffer.allocate in
		// the JVM, not just to this factory. Both sizes must be positive to install it.
		if (maxPoolSize > 0 && maxCachedBufferSize > 0) {
			IoBuffer.setAllocator(new CachedBufferAllocator(maxPoolSize, maxCachedBufferSize));
			this.cachedBufferAllocator = true;
		}
		encoder = new MessageBufferEncoder(this);
		decoder = new MessageBufferDecoder(this);
		if(null != messageParser){
			setMessageParser(messageParser);
		}
	}
	public MinaV2CodecFactory(MessageParser<IoBuffer,IoBuffer> messageParser) {
		this(0,0,messageParser);
	}
	
	public MinaV2CodecFactory() {
		this(0,0,null);
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession arg0) throws Exception {
		return decoder;
	}
	@Override
	public ProtocolEncoder getEncoder(IoSession arg0) throws Exception {
		return encoder;
	}

	/**
	 * Result of reading a length header. packLen is the frame length including the header,
	 * placeLen is the header size in bytes (2, 4 or 6), and placeBuffer is an optional copy of the
	 * header bytes.
	 */
	protected class LenItem {
		private int packLen;
		private int placeLen;
		private IoBuffer placeBuffer;
		
		public LenItem(int packLen, int placeLen,IoBuffer placeBuffer) {
			this.packLen = packLen;
			this.placeLen = placeLen;
			this.placeBuffer = placeBuffer;
		}

		public int getPackLen() {
			return packLen;
		}

		public int getPlaceLen() {
			return placeLen;
		}

		public IoBuffer getPlaceBuffer() {return placeBuffer;}
		
		/**
		 * Nulls the field after freeing it, so a second call does nothing.
		 */
		public void destory(){
			if(null != placeBuffer){
				placeBuffer.free();placeBuffer = null;
			}
		}
	}

	/**
	 * Uses relative reads, so the position ends just after the header; e.g. the short 0 and then
	 * the int 1000 give packLen 1000 and placeLen 6.
	 */
	protected LenItem getPackLength(IoBuffer buffer,boolean initPlaceBuffer) {
		int packLen = 0, placeLen = 0;
		IoBuffer placeBuffer = null;
		placeLen = this.messageParser.getPackLengthPlace();
		if (SHORT_SIZE == messageParser.getPackLengthPlace()) {// 第一个short(2)的位置如果是0,那么后面跟的就是一个int
			packLen = buffer.getShort();
			if (packLen == 0) {
				placeLen += INT_SIZE;
				packLen = buffer.getInt();
				if(initPlaceBuffer){
					placeBuffer = IoBuffer.allocate(placeLen);
					placeBuffer.putShort((short) 0);
					placeBuffer.putInt(packLen);
					placeBuffer.flip();
				}
			} else {
				if(initPlaceBuffer){
					placeBuffer = IoBuffer.allocate(SHORT_SIZE);
					placeBuffer.putShort((short) packLen);
					placeBuffer.flip();
				}
				// A short above 32767 reads as negative, and the mask restores the unsigned value;
				// e.g. -1 becomes 65535. The header copy above keeps the same bits.
				if (packLen < 0) {
					packLen = packLen & 0x0000ffff;
				}
			}
		} else {
			packLen = buffer.getInt();
			if(initPlaceBuffer){
				placeBuffer = IoBuffer.allocate(INT_SIZE);
				placeBuffer.putInt(packLen);
				placeBuffer.flip();
			}
		}
		return new LenItem(packLen,placeLen,placeBuffer);
	}
	
	/**
	 * Reads the length with absolute reads, leaving the position unchanged, and does no range
	 * checks.
	 */
	protected int getPackLengthInposition0(IoBuffer buffer,IoSession session) {
		if (SHORT_SIZE == messageParser.getPackLengthPlace()) {
			short value = buffer.getShort(buffer.position());
			if(value == 0){
				return buffer.getInt(buffer.position()+SHORT_SIZE);
			}else if(value > 0){
				return value;
			}else{
				return value & 0x0000ffff;
			}
		}
		return buffer.getInt(buffer.position());
	}
	
	/**
	 * Reads the header the same way as getPackLengthInposition0, and also checks the length. The
	 * session is closed when the length is at least recvMaxPackLength, or when it is smaller than
	 * the header itself, which would make the body length packLen minus placeLen negative; e.g. a
	 * short header holding 1 against placeLen 2.
	 */
	protected int getPackLengthInposition(IoBuffer buffer,IoSession session) {
		int value = 0;
		int placeLen = messageParser.getPackLengthPlace();
		if (SHORT_SIZE == messageParser.getPackLengthPlace()) {
			value = buffer.getShort(buffer.position());
			if(value == 0){
				placeLen += INT_SIZE;
				value = buffer.getInt(buffer.position()+SHORT_SIZE);
			}else if(value < 0){
				value = value & 0x0000ffff;
			}
		}else{
			value = buffer.getInt(buffer.position());
		}
		// Only a new maximum is logged, so a steady stream of equal-sized packets logs once.
		if(value > maxPackLength){
			maxPackLength = value;
			logger.error("current recv max pack length=" + value);
		}
		if(value >= recvMaxPackLength){
			SocketAddress remoteAdd = session.getRemoteAddress();
			logger.error("recvPackLength to long so io closed,recvPackLength="+value + " remoteAddress=" + remoteAdd.toString());
			session.close(true);
		}else if(value < placeLen){
			SocketAddress remoteAdd = session.getRemoteAddress();
			logger.error("recvPackLength invalid so io closed,recvPackLength="+value + " remoteAddress=" + remoteAdd);
			session.close(true);
		}
		return value;
	}

	public boolean hasCompleteNetPack(IoBuffer buffer,IoSession session) {
		// Fewer bytes than the header size: wait for more input.
		if(buffer.remaining() < messageParser.getPackLengthPlace()){
			return false;
		}
		// a zero short is followed by the int length, which must have arrived too
		if(SHORT_SIZE == messageParser.getPackLengthPlace() && 0 == buffer.getShort(buffer.position())
				&& buffer.remaining() < SHORT_SIZE + INT_SIZE){
			return false;
		}
		// This call may close the session, and checking isClosing afterwards ends the decoder loop
		// on a bad header.
		int packLength = getPackLengthInposition(buffer,session);
		if(session.isClosing()){
			return false;
		}
		// remaining counts from the start of the header, to match a length that includes the
		// header.
		return buffer.remaining() >= packLength;
	}

	/**
	 * Always false, so the decoder gets no header copy and passes null to decodeCompleteNetPack.
	 */
	public boolean needPackHeadData(){
		return false;
	}
	//maxPackLength 记录已收到的最大网络包长，出现新的最大值时记录日志
	private int maxPackLength = 0;
	
	public void decodeCompleteNetPack(IoSession session, byte[] data,IoBuffer headBuffer, ProtocolDecoderOutput out){
		// The extra argument to decrypt is null, and the decrypted bytes replace the body before
		// parsing.
		data = getSecurity().decrypt(data,session,null);
		IoBuffer parserBuffer = IoBuffer.allocate(data.length);
		parserBuffer.put(data);
		parserBuffer.flip();
		Message bean = null;
		try {
			bean = messageParser.toMessage(parserBuffer);
			boolean v = getSecurity().recvMessage(bean,session);
			// recvMessage's Boolean is unboxed; the message goes out only when it is true and the
			// message is non-null.
			if(v&&null!=bean){
				out.write(bean);
			}
		} catch (Exception ex) {
			// A parse failure is logged and the packet dropped; the method returns normally, so
			// the decoder loop goes on to the next packet.
			logger.error("toMessage error", ex);
		}
		data = null;parserBuffer.free();parserBuffer = null;
	}
}
