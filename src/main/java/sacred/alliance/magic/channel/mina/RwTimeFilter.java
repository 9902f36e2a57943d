/*
 * A Mina filter that stamps each session with the time of its latest received and latest sent
 * message. When the session closes it logs both stamps with the current time, the session id and a
 * user key. Every event goes on to the next filter after stamping, so the rest of the chain sees
 * it unchanged.
 */
package sacred.alliance.magic.channel.mina;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RwTimeFilter extends IoFilterAdapter {

	private static final Logger logger=LoggerFactory.getLogger(RwTimeFilter.class);
	
	private static final String R_KEY = RwTimeFilter.class.getName() + ".rtime";
	private static final String W_KEY = RwTimeFilter.class.getName() + ".wtime";
	
	private String prefix = "";
	
	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session,
			Object message) {
		// Stored as a boxed Long in milliseconds and overwritten on every read, so only the latest
		// time is kept.
		session.setAttribute(R_KEY, System.currentTimeMillis());
		nextFilter.messageReceived(session, message);
	}
	
	@Override
	public void messageSent(NextFilter nextFilter, IoSession session,
			WriteRequest writeRequest) throws Exception {
		session.setAttribute(W_KEY, System.currentTimeMillis());
		nextFilter.messageSent(session, writeRequest);
	}
	
	public static long getReadTime(IoSession session){
		Object o = session.getAttribute(R_KEY);
		if(null==o){
			// Zero means nothing has been received on this session yet.
			return 0l;
		}
		return Long.parseLong(o.toString());
	}
	
	public static long getWriteTime(IoSession session){
		Object o = session.getAttribute(W_KEY);
		if(null==o){
			return 0l;
		}
		return Long.parseLong(o.toString());
	}
	
	public void sessionClosed(NextFilter nextFilter, IoSession session)
			throws Exception {
		// For example, r=0 in this line means the session closed without receiving any message.
		logger.info(getPrefix()+" now="+System.currentTimeMillis()+" r="+getReadTime(session)+" w="+getWriteTime(session)+" io="+session.getId()+" u="+getUserKey(session));
		nextFilter.sessionClosed(session);
	}
	
	public String getUserKey(IoSession session){
		// When no userid attribute is present, the log shows an empty string.
		Object o =session.getAttribute("userid");
		return null==o?"":o.toString();
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
}
