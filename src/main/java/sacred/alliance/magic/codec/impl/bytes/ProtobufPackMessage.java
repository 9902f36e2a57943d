/*
 * A plain mutable holder pairing an int id with its bytes; data is stored and returned as given,
 * not copied.
 */
package sacred.alliance.magic.codec.impl.bytes;

/**
 * A command id and the encoded message body that goes with it.
 */
public class ProtobufPackMessage {

	private int id;
	private byte[] data;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
