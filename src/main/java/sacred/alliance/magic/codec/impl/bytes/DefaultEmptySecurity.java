/*
 * Pass-through security: both ciphers return their input unchanged, every received message is
 * accepted, sendMessage yields null and random keys are ignored.
 */
package sacred.alliance.magic.codec.impl.bytes;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

import sacred.alliance.magic.core.Message;

public class DefaultEmptySecurity
		implements MinaSecurity<IoBuffer, IoBuffer, byte[], byte[], Boolean, Integer> {

	@Override
	public void setRandomKey(IoSession ioSession, byte key) {

	}

	private DefaultEmptySecurity() {

	}

	/**
	 * The holder class delays creating the single instance until getInstance first runs, and the
	 * private constructor keeps other code from making more.
	 */
	static class SingletonHolder {
		static DefaultEmptySecurity singleton = new DefaultEmptySecurity();
	}

	public static DefaultEmptySecurity getInstance() {
		return SingletonHolder.singleton;
	}

	@Override
	public byte[] decrypt(byte[] inData, IoSession io, Boolean info) {
		return inData;
	}

	@Override
	public IoBuffer encrypt(IoBuffer inData, IoSession io, Integer info) {
		return inData;
	}

	@Override
	public Boolean recvMessage(Message mesage, IoSession io) {
		return true;
	}

	@Override
	public Integer sendMessage(Message message, IoSession io) {
		return null;
	}

}
