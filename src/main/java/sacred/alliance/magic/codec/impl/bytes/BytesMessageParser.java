/*
 * Byte-array codec. fromMessage returns the complete framed packet, length header included.
 * toMessage expects an array that starts at the two-byte command id, and that id's decimal string
 * selects the class the ProtoBuffer unpacks, e.g. 1001 becomes "1001". The two length methods let
 * a reader size and build headers in the same two-, four- or six-byte layouts the writer produces.
 */
package sacred.alliance.magic.codec.impl.bytes;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;

import org.apache.mina.core.buffer.IoBuffer;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.ParserException;
import sacred.alliance.magic.util.ByteUtil;

public class BytesMessageParser extends AbstractBytesMessageParser<byte[], byte[], DataInput, DataOutput> {

	private Message bytesBufferToMessage(IoBuffer buf) throws ParserException {
		int commandId = this.getCommandId(buf);
		DataInputStream dis = new DataInputStream(buf.asInputStream());
		try {
			// Any failure, including an id with no mapped class, surfaces as ParserException, and
			// the finally block frees the buffer on every path.
			return this.protoBuffer.unpack(commandId,
					this.mapping.getCommandClass(String.valueOf(commandId)), dis);
		} catch (Exception e) {
			throw new ParserException("parser msg error,commandId=" + commandId, e);
		} finally {
			try {
				dis.close();
				dis = null;
			} catch (Exception e) {
			}
			buf.free();
			buf = null;
		}
	}

	@Override
	public byte[] fromMessage(Message message) throws ParserException {
		IoBuffer buffer = this.messageToByteBuffer(message);
		byte[] b = new byte[buffer.remaining()];
		buffer.get(b);
		buffer.free();
		buffer = null;
		return b;
	}

	@Override
	public Message toMessage(byte[] t) throws ParserException {
		IoBuffer buffer = IoBuffer.allocate(t.length);
		buffer.setAutoExpand(true);
		buffer.put(t);
		buffer.flip();
		t = null;
		return this.bytesBufferToMessage(buffer);
	}

	@Override
	public int getPackLengthPlace(byte[] t) {
		// 值为4是用4个字节存包长度信息
		if (INT_SIZE == this.getPackLengthPlace()) {
			return INT_SIZE;
		}
		// 用短整形存包长度信息；短整形为0时是0-6的特例，后跟4个字节的包长度
		short len = ByteUtil.bytesToShort(t, 0);
		if (len == 0) {
			return 6;
		}
		return SHORT_SIZE;
	};

	@Override
	public byte[] getPackLengthData(int bodyLength) {
		if (INT_SIZE == this.getPackLengthPlace()) {
			return ByteUtil.intToBytes(bodyLength);
		}
		// 用短整形存包长度信息，超过65535时使用0-6的特例
		if (bodyLength <= USHORT_MAXVALUE) {
			return ByteUtil.shortToBytes((short) bodyLength);
		}
		// A length of 70000 yields two zero bytes followed by the int 70000, which is the six-byte
		// form that getPackLengthPlace recognises by its leading zero short.
		byte[] bytes = new byte[6];
		ByteUtil.shortPushBytes(bytes, 0, (short) 0);
		ByteUtil.intPushBytes(bytes, SHORT_SIZE, bodyLength);
		return bytes;
	}

}
