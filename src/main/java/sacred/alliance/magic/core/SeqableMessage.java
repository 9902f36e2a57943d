/*
 * Message that also carries a one-byte sequence number next to its command id.
 */
package sacred.alliance.magic.core;

/**
 * 基于序列号请求回复的消息
 */
public class SeqableMessage extends Message{
	/**
	 * 消息序列号
	 * 1Byte - byte
	 */
	protected byte seq;

	public byte getSeq() {
		return seq;
	}

	public void setSeq(byte seq) {
		this.seq = seq;
	}
	
}
