/*
 * Encodes the outer pack of command id and payload in one of two layouts, chosen by
 * protobufFormat. The default common layout is a 2-byte id followed by the raw payload. The
 * protobuf layout writes the id as sint32 field 1 and the payload as bytes field 2. decode and
 * encode choose the layout on each call from the same flag, so both ends must set it the same way.
 * size and writeTo both reuse encode.
 */
package sacred.alliance.magic.codec.impl.bytes;

import com.baidu.bjf.remoting.protobuf.Codec;
import com.baidu.bjf.remoting.protobuf.code.CodedConstant;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

import sacred.alliance.magic.util.ByteUtil;

public class ProtobufPackMessageCodec implements Codec<ProtobufPackMessage> {
	private int SHORT_SIZE = 2;
	/**
	 * False by default, so the common 2-byte id layout is used unless this is set.
	 */
	private boolean protobufFormat = false;
	
	public void setProtobufFormat(boolean protobufFormat) {
		this.protobufFormat = protobufFormat;
	}

	/**
	 * The size is worked out first so the output array has the exact length; each field is written
	 * only when it is non-null.
	 */
	private byte[] encodeProtobuf(ProtobufPackMessage t) throws IOException {
		int size = 0;
		Integer idField = null;
        if (!CodedConstant.isNull(t.getId())) {
	        		idField= t.getId();
        }

        if (!CodedConstant.isNull(t.getId())) {
            size += com.google.protobuf.CodedOutputStream.computeSInt32Size(1, idField);
        }
        
        ByteString dataField = null;
        if (!CodedConstant.isNull(t.getData())) {
	        		dataField = ByteString.copyFrom(t.getData());
        }

        if (!CodedConstant.isNull(t.getData())) {
            size += com.google.protobuf.CodedOutputStream.computeBytesSize(2, dataField);
        }
        byte[] result = new byte[size];
        CodedOutputStream output = CodedOutputStream.newInstance(result);
        if (idField != null) {
            // e.g. id 5 is zigzag-encoded to 10, giving the bytes 0x08 0x0A.
            output.writeSInt32(1, idField);
        }

        if (dataField != null) {
            // e.g. a 3-byte payload gives the tag 0x12, the length 3, and then the 3 bytes.
            output.writeBytes(2, dataField);
        }
		return result;
	}
	
	private ProtobufPackMessage decodeProtobuf(byte[] bb) throws IOException {
		ProtobufPackMessage ret = new ProtobufPackMessage();
        CodedInputStream input = CodedInputStream.newInstance(bb, 0, bb.length);
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                // readTag returns 0 at the end of the input, which ends the loop.
                if (tag == 0) {
                    break;
                }
                // 8 is field 1 as a varint (1<<3|0) and 18 is field 2 length-delimited (2<<3|2);
                // any other field is skipped, so unknown fields do not stop decoding.
                if (8 == tag) {
                    ret.setId(input.readSInt32());
                }else if (18 == tag){
                    ret.setData(input.readBytes().toByteArray());
                }else {
                    input.skipField(tag);
                }
            }
		} catch (InvalidProtocolBufferException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		return ret;
	}
	
    private ProtobufPackMessage decodeCommon(byte[] recvData) throws IOException {
    		ProtobufPackMessage msg = new ProtobufPackMessage();
        // The first two bytes are the id as a signed short and the payload starts at offset 2; a
        // 2-byte input yields an empty payload.
        short cmdId = ByteUtil.bytesToShort(recvData, 0);
	    msg.setId(cmdId);
        byte[] data = copyOfRange(recvData, SHORT_SIZE , recvData.length);
        msg.setData(data);
        return msg;
    }
    
    private byte[] encodeCommon(ProtobufPackMessage msg) throws IOException {
    		byte[] data = msg.getData();
    		// A null payload and an empty payload both encode as the bare 2-byte id.
    		boolean isDataNull = null == data || data.length == 0;
    		byte[] ret = null;
	    	if(isDataNull){
	    		ret = new byte[SHORT_SIZE];
	    	}else{
	    		ret = new byte[data.length + SHORT_SIZE];
	    	}
	    	// Only the low 16 bits of the id are kept; e.g. 40000 is decoded back as -25536.
	    	ByteUtil.shortPushBytes(ret, 0,(short) msg.getId());
	    	if(!isDataNull){
	    		System.arraycopy(data,0,ret, SHORT_SIZE, data.length);
	    	}
        return ret;
    }
    
    @Override
	public ProtobufPackMessage decode(byte[] data) throws IOException {
		if(protobufFormat){
			return decodeProtobuf(data);
		}else{
			return decodeCommon(data);
		}
	}
    
    @Override
	public byte[] encode(ProtobufPackMessage msg) throws IOException {
		if(protobufFormat){
			return encodeProtobuf(msg);
		}else{
			return encodeCommon(msg);
		}
	}
    
    @Override
	public int size(ProtobufPackMessage msg) throws IOException {
		// Encodes the whole pack just to measure its length.
		return encode(msg).length;
	}

    @Override
	public void writeTo(ProtobufPackMessage msg, CodedOutputStream output) throws IOException {
		// Writes the raw bytes, with no tag or length prefix around the pack.
		output.writeRawBytes(encode(msg));
	}

    /**
     * Reads to the end of the input, as decode takes the whole array.
     */
    @Override
	public ProtobufPackMessage readFrom(CodedInputStream input) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		while (!input.isAtEnd()) {
			out.write(input.readRawByte());
		}
		// decode sees everything left in the input as one pack.
		return decode(out.toByteArray());
	}

    /**
     * The pack has no .proto descriptor.
     */
    @Override
	public Descriptors.Descriptor getDescriptor() throws IOException {
		throw new UnsupportedOperationException("ProtobufPackMessage has no descriptor");
	}
    
    private static byte[] copyOfRange(byte[] original, int from, int to) {
    		// The whole-array range returns the same array, not a copy; e.g. from 2 to 10 copies 8
    		// bytes instead.
    		if( 0 == from && to == original.length){
    			return original;
    		}
        int newLength = to - from;
        // A range where to is below from is rejected.
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
    }

}
