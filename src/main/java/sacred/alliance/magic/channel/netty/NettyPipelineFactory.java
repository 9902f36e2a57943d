/*
 * Builds each channel's pipeline as frame decoder, then encoder, then the shared ioHandler.
 * setMessageParser and setIoHandler must be called before the first getPipeline, because the
 * handler is captured when a pipeline is built and the parser is read on every frame and every
 * reply.
 */
package sacred.alliance.magic.channel.netty;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.MessageParser;

/**
 * Pipeline that speaks the packets of MinaV2CodecFactory: a length header that counts itself
 * (a zero short followed by an int for long packets), then the body that the parser turns into a
 * Message; replies are encoded by the same parser. It ends with the NettyIoHandlerSupport.
 */
public class NettyPipelineFactory implements ChannelPipelineFactory {

	private static final int SHORT_SIZE = 2;
	private static final int INT_SIZE = 4;

	private MessageParser<byte[], byte[]> messageParser;

	private NettyIoHandlerSupport ioHandler;

	/**
	 * One encoder serves all pipelines because it holds no per-channel state; anything that is not
	 * a Message passes through unchanged.
	 */
	private final OneToOneEncoder encoder = new OneToOneEncoder() {
		@Override
		protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
			if (msg instanceof Message) {
				return ChannelBuffers.wrappedBuffer(messageParser.fromMessage((Message) msg));
			}
			return msg;
		}
	};

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		// Each pipeline gets a new FrameDecoder, because a FrameDecoder keeps its channel's unread
		// bytes.
		return Channels.pipeline(new FrameDecoder() {
			@Override
			protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
				int start = buffer.readerIndex();
				// The parser gives the width of the length header: 2 allows the zero-short escape,
				// and any other value reads a plain int.
				int placeLen = messageParser.getPackLengthPlace();
				if (buffer.readableBytes() < placeLen) {
					return null;
				}
				int packLen;
				if (SHORT_SIZE == placeLen) {
					packLen = buffer.getUnsignedShort(start);
					// A zero short means the real length is the int after it, so the header grows
					// to 6 bytes; 00 00 00 01 11 70 gives packLen 70000 and a 69994-byte body.
					if (0 == packLen) {
						placeLen += INT_SIZE;
						if (buffer.readableBytes() < placeLen) {
							return null;
						}
						packLen = buffer.getInt(start + SHORT_SIZE);
					}
				} else {
					packLen = buffer.getInt(start);
				}
				// packLen counts the header too, so a short header of 00 0A means 10 bytes in all
				// and an 8-byte body. Nothing is consumed until that many bytes are readable,
				// because the gets above are absolute.
				if (buffer.readableBytes() < packLen) {
					return null;
				}
				buffer.skipBytes(placeLen);
				byte[] body = new byte[packLen - placeLen];
				buffer.readBytes(body);
				return messageParser.toMessage(body);
			}
		}, encoder, ioHandler);
	}

	public void setMessageParser(MessageParser<byte[], byte[]> messageParser) {
		this.messageParser = messageParser;
	}

	public void setIoHandler(NettyIoHandlerSupport ioHandler) {
		this.ioHandler = ioHandler;
	}
}
