/*
 * Logs each request message before the rest of the filter chain runs and each result message after
 * it, formatted by protoBuffer at info level. Logging of the request is guarded, so a formatting
 * error there never blocks the request. The response side is not guarded, and it runs only when
 * the chain returns normally.
 */
package sacred.alliance.magic.filter.impl;

import org.project.protobuf.codec.ProtoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.action.ActionContext;
import sacred.alliance.magic.core.filter.Filter;
import sacred.alliance.magic.core.filter.FilterChain;

/**
 * 
 * 记录请求响应信息的过滤器
 * 
 *
 */
public class LogMessageFilter implements Filter {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * When this is null, nothing is logged at all.
	 */
	private ProtoBuffer protoBuffer;
	
	public void setProtoBuffer(ProtoBuffer protoBuffer) {
		this.protoBuffer = protoBuffer;
	}

	@Override
	public void init(){
	}
	
	@Override
	public void doFilter(ActionContext context, FilterChain chain) throws Exception {
		
		// 处理客户端请求之前处理
		try {
			Message reqMsg = context.getMessage();
			// Checking isInfoEnabled first skips the cost of building the string when info logging
			// is off.
			if(null != protoBuffer && null != reqMsg && logger.isInfoEnabled()) {
				logger.info("RECEIVE: " + protoBuffer.toString(reqMsg));
			}
		} catch(Exception ex) {
			logger.error("", ex);
		}
		
		chain.doFilter(context);
		
		// 处理客户端请求之后处理
		Message respMsg = context.getResult();
		// An exception thrown here goes to the caller after the action has already run.
		if(null != protoBuffer && null != respMsg && logger.isInfoEnabled()) {
			logger.info("SENT: " + protoBuffer.toString(respMsg));
		}
	}

	@Override
	public void destroy() {
	}

}
