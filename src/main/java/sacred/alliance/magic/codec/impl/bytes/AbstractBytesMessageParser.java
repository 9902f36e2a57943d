/*
 * Turns a Message into a length-prefixed byte frame for the MINA transport and hands body encoding
 * to a ProtoBuffer. messageToByteBuffer reserves the length header and lets pack write the rest
 * after it. It then patches in the final size, switching to a six-byte header when a two-byte one
 * would overflow. The same ProtoBuffer instance is set up through initProtobufPackage and used by
 * toString.
 */
package sacred.alliance.magic.codec.impl.bytes;

import java.io.DataOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.project.protobuf.codec.MessageProcessException;
import org.project.protobuf.codec.ProtoBuffer;

import sacred.alliance.magic.codec.impl.AbstractMessageParser;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.ParserException;

/**
 * 协议解析器
 * 
 */
abstract public class AbstractBytesMessageParser<In, Out, PackIn, PackOut> extends AbstractMessageParser<In, Out> {

	protected ProtoBuffer<PackIn, PackOut> protoBuffer;
	protected int byteBufferAllocate = 512;

	public void setProtoBuffer(ProtoBuffer<PackIn, PackOut> protoBuffer) {
		this.protoBuffer = protoBuffer;
	}

	public void setByteBufferAllocate(int byteBufferAllocate) {
		this.byteBufferAllocate = byteBufferAllocate;
	}

	/**
	 * Reads a signed short at the current position and advances past it, so ids above 32767 come
	 * back negative.
	 */
	protected int getCommandId(IoBuffer buffer) {
		return buffer.getShort();
	}

	protected void putPackLength(IoBuffer buffer, int length) {
		if (SHORT_SIZE == this.packLengthPlace) {
			buffer.putShort((short) length);
		} else {
			buffer.putInt(length);
		}
	}

	/**
	 * Absolute variant: writes at the given index without moving the position, so the header can
	 * be patched once the body is written.
	 */
	protected void putPackLength(IoBuffer buffer, int index, int length) {
		if (SHORT_SIZE == this.packLengthPlace) {
			buffer.putShort(index, (short) length);
		} else {
			buffer.putInt(index, length);
		}
	}

	@Override
	protected void initProtobufPackage(String protobufPackagePath, int protobufPoolMaxSleeping) throws Exception {
		// Null or blank paths are skipped, so the default empty path never reaches the
		// ProtoBuffer.
		if (null != protobufPackagePath && 0 != protobufPackagePath.trim().length()) {
			this.protoBuffer.init(protobufPackagePath, protobufPoolMaxSleeping);
		}
	}

	private void pack(Message message, DataOutputStream dos, ProtoBuffer protoBuffer) throws MessageProcessException {
		protoBuffer.pack(message, dos);
	}

	protected void pack(Message message, IoBuffer buffer) throws ParserException {
		DataOutputStream dos = new DataOutputStream(buffer.asOutputStream());
		try {
			pack(message, dos, this.protoBuffer);
		} catch (MessageProcessException e) {
			buffer.free();
			buffer = null;
			throw new ParserException("parser msg error,unique=" + message.unique(), e);
		} finally {
			try {
				dos.close();
				dos = null;
			} catch (Exception e) {
			}
		}
	}

	protected IoBuffer messageToByteBuffer(Message message) throws ParserException {
		IoBuffer buffer = IoBuffer.allocate(byteBufferAllocate);
		buffer.setAutoExpand(true);
		putPackLength(buffer, 0);
		pack(message, buffer);
		// The position counts header plus packed bytes, so the stored length includes the header
		// itself: a two-byte header followed by ten packed bytes stores 12.
		int msgsize = buffer.position();
		if ((msgsize > USHORT_MAXVALUE) && (this.getPackLengthPlace() == SHORT_SIZE)) {
			// 0-6的特例，在一次传输的数据超过65535的情况下使用
			buffer.flip();
			// The new frame is the zero short, a four-byte total and the rest. For example, 70000
			// packed bytes become a total of 70004, and the reserved header, still zero, is copied
			// as the marker.
			msgsize += INT_SIZE;
			IoBuffer ib = IoBuffer.allocate(msgsize);
			ib.putShort(buffer.getShort());
			ib.putInt(msgsize);
			ib.put(buffer);
			ib.flip();
			buffer.free();
			buffer = null;
			return ib;
		}
		putPackLength(buffer, 0, msgsize);
		buffer.flip();
		return buffer;
	}

	@Override
	public String toString(Message message) {
		return this.protoBuffer.toString(message);
	}
}
