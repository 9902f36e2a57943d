/*
 * Per-session encryption hooks. The encoder calls sendMessage, then encrypt; the decoder calls
 * decrypt, then recvMessage, and drops the message unless that returns true.
 */
package sacred.alliance.magic.codec.impl.bytes;

import org.apache.mina.core.session.IoSession;

import sacred.alliance.magic.core.Message;

public interface MinaSecurity<ENIN,ENOUT,DEIN,DEOUT,RECV,SEND> {
	
	public ENOUT encrypt(ENIN data,IoSession session,SEND commandId);
	public DEOUT decrypt(DEIN data,IoSession session,RECV extra);
	public SEND sendMessage(Message bean,IoSession session);
	public RECV recvMessage(Message bean,IoSession session);
	public void setRandomKey(IoSession session,byte key);
	
}
