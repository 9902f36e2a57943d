/*
 * Closes Mina sessions after an exception and after idleness in both directions, each time after
 * the parent handler has run.
 */
package sacred.alliance.magic.channel.mina;

import org.apache.mina.core.session.IdleStatus;

import sacred.alliance.magic.channel.DefaultChannelHandler;
import sacred.alliance.magic.core.channel.ChannelSession;

public class MinaChannelHandler extends DefaultChannelHandler{
	@Override
	public void exceptionCaught(ChannelSession session, Throwable cause)
			throws Exception {
		super.exceptionCaught(session, cause);
		session.close();
	}
	
	@Override
	public void sessionIdle(ChannelSession io, Object status)
			throws Exception {
		super.sessionIdle(io, status);
		// Only BOTH_IDLE closes the session; reader-only or writer-only idleness leaves it open.
		if(status.equals(IdleStatus.BOTH_IDLE)){
			io.close();
		}
	}

	
	
}
